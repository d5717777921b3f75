/*
 * Runs a music screen that lists tracks from bundled resource arrays, plays them through a bound
 * AudioService, and offers per-track actions such as sharing, setting a ringtone and managing the
 * download cache. The playlist either comes straight from the resource arrays in onCreate or
 * arrives later from Audio159599_PlaylistManager. That manager loads, expands and saves the list
 * in the background and answers with local broadcasts, which PlaylistManagerReceiver turns into a
 * new playlist field. The playlist, audioService and cacheService fields are shared by the menus,
 * click handlers, receivers and CacheSyncTask, and the service may be handed the very Playlist
 * object the list shows. onStart binds the player and registers the three receivers, while onStop
 * unbinds, unregisters and saves an expandable list. Track details are fetched by a task started
 * from a progress dialog and shown in a second dialog, with their text kept in fields that survive
 * recreation through the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport and mode buttons, and its own track
 * click and context menu listener for the TrackListAdapter that refreshAdapter installs, so every
 * list row and control ends up in the methods below.
 */
public class Audio159599 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{

    // Permission request codes; also used as the context menu groups of the matching actions
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * The context menu group ids. onContextItemSelected switches on the group to pick the action
     * and reads the playlist position from the item id, so two actions must never share a group
     * value.
     */
    private static final int GROUP_ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int GROUP_ID_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int GROUP_ID_CONTEXT_MENU_CACHE_PREPARE = 11;
    private static final int GROUP_ID_CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CONTEXT_MENU_CACHE_STOP_DOWNLOAD = 13;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_PLAY = 14;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_RESUME = 15;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_PAUSE = 16;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_STOP = 17;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_RESET = 18;
    private static final int GROUP_ID_CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it and nothing
     * else, and it is kept apart from the codes 1 to 3 that go to onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean enabled = true;
    /**
     * This static helper is shared by every instance. isParentReachable asks it whether the
     * "material" theme is available for this activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Set only by onToolbarSwatchReady when the swatch gives a real background, and then painted
     * onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * A tapped row plays that track. The adapter reports the row index, which is also the playlist
     * index playTrack uses.
     */
    @Override
    public void onTrackClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is dropped before any playlist or service call.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id,
     * so onContextItemSelected can find the track again without keeping any other state.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An out-of-range position, or no playlist yet (for example while the manager is still
        // loading it), leaves the menu empty, and the system then does not show it.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the generic header and the ringtone, alarm, notification and
            // share entries. It only loses the track info entry, which needs the item's own data.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag. setRingtoneFor repeats
            // the radio check in case the request arrives some other way.
            if (ringtoneAllowed && hasCellRadio())
            {
                menu.add(GROUP_ID_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(GROUP_ID_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(GROUP_ID_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. For example, title "T", artist "A", album "B" and year "Y" give "T
     * (A, B, Y)"; with only the album the result is "T (B)". When hasShareableUrl is true, the path
     * follows after a space. Without a title the path alone is used. The result always passes
     * through R.string.listening_to, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    // Separators only go between parts that are present. For example, title "T"
                    // with artist "A", no album and year "Y" gives "T (A, Y)", and only a year "Y"
                    // gives "T (Y)".
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUrl())
                {
                    // The title is non-empty in this branch and only grows, so the uri is always
                    // set apart by one space. For example, "T (A)" with uri "u" becomes "T (A) u".
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // A track without a title falls back to its uri. If the uri is null or empty too,
                // text stays "" and only the listening_to wrapper remains.
                String path = item.uri;
                if (path != null && path.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The same string resource that onCreate passes to setToolbarTitle.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio159599_activity_title);
    }
    /**
     * A fixed category. getEventName is built from the same literal, lower-cased.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from the string array resource activity_000_classes,
     * not from the manifest.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * True only when parentChecker reports the "material" theme as available for this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isThemeAvailable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 (API 23) the result is always true, because changing system settings is
     * granted at install time there. From API 23 on, Settings.System.canWrite reports whether the
     * user has allowed it on the special settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Decides whether a ringtone can be offered. Only a TelephonyManager that reports
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so the ringtone option stays
        // available when the service cannot be obtained.
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * The toolbar refresh item. It is set in onCreateOptionsMenu only when needsRefresh is true
     * and is null otherwise, and expandRefreshAction and collapseRefreshAction check it before
     * touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the progress display once refreshItem is found. It is also saved and restored across
     * recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * The list the screen shows. It is null until onCreate builds it from resources or a manager
     * broadcast delivers it. onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Saves the list scroll position, plus the player state and current index when a playlist
     * exists, in this activity's private preferences. refreshAdapter later reads "listIndex" to
     * scroll back. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Takes the first row that is fully visible. If none is, for example when a single row
            // is taller than the screen, the value falls back to 0 so the list restores to the
            // top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are already stored when onPause
                    // or the refresh handler goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not an intent extra, and it is
     * placed there before startService.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.SAVE", null, this, Audio159599_PlaylistManager.class);
        // The save, load and expand intents all name the same file, so a save writes exactly what
        // a later load reads.
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159599_playlist.json");
        Audio159599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Asks the manager service to load the saved playlist file. maxAgeMilliseconds goes along as
     * an extra; callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.LOAD", null, this, Audio159599_PlaylistManager.class);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159599_playlist.json");
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * Asks the manager to rebuild the playlist from the four resource arrays in the background and
     * to save it afterwards. A template built here carries the key, the current shuffle and repeat
     * modes and the class name as playlist id, and the finished list comes back through a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        // Built with the application context rather than the activity. It still targets the same
        // manager class and action family as the load and save intents.
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159599_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio159599/playlist_629708_617121_159599";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist template = builder.build();
        // The template goes through the static setCurrentPlaylist before startService, because the
        // intent carries only resource ids and the file name, not the playlist.
        Audio159599_PlaylistManager.setCurrentPlaylist(template);

        // The four resource ids let the manager read the track files, titles, descriptions and
        // types itself, the same arrays the non-expandable path in onCreate passes to
        // withResources.
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159599_track_files);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159599_track_titles);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159599_track_descriptions);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159599_track_types);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159599_playlist.json");
        // With this flag the manager saves the expanded list itself. That is why the
        // PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED, does not call savePlaylistState.
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until the receiver collapses it on PLAYLIST_EXPANDED or on an
        // ERROR broadcast with status ERROR_EXPANDING.
        expandRefreshAction();
    }
    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is kept in startProgressWhenActionReady for onCreateOptionsMenu to replay.
     */
    private void expandRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // Remember to show progress once the menu item exists
            startProgressWhenActionReady = true;
        }
    }
    /**
     * Clears the deferred flag even when there is no menu item, so an expansion that has already
     * finished does not start a progress display later when the menu is created.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is true whenever the playlist
     * is expandable, and it is saved and restored as "NeedRefreshAction".
     */
    private boolean needsRefresh;

    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Text of the track info dialog (id 2), filled by showTrackInfo and read by onPrepareDialog.
     * Each field is saved and restored through the instance state, so the dialog shows the same
     * content after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. Non-null means a fetch is running. It is saved as
     * the parcelable "GettingTrackInfo", and onCreate reads it to choose a max age of 0 when
     * loading the playlist.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it, and
     * resetTrackInfo and showTrackInfo forget it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The inflated track info layout. onCreateDialog creates it, onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The stream uri that isNewStatusHtml compares against. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastStatusHtml;
    /**
     * True while the info dialog is meant to be visible. showTrackInfo sets it, and the dialog's
     * OK and cancel listeners clear it. It also gates the filling done in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Returns "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Whether the track resources need background expansion. It decides between the manager path
     * and the direct build, and whether onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are present. It is consumed
     * by onServiceConnected or refreshAdapter, whichever sees both first.
     */
    private boolean autoPlayFirst;

    /**
     * -1 means not resolved yet. onCreate replaces it with AppInfo.getAccentColor before any menu
     * uses it.
     */
    int accentColor = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy. Every use checks for
     * null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All receivers here use this in-process manager, so only broadcasts sent inside the app
     * through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Pending ringtone request kept across the write-settings screen and the permission dialogs.
     * The code is the ringtone type from 1 to 3 and the argument is the playlist position; -1 in
     * either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colours keep this initial value until applyThemeColors runs at the end of onCreate.
     * activeColor tints the controls, and inactiveColor marks shuffle and repeat when they are
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags control which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry. showShareAction decides in onCreateOptionsMenu
     * whether the toolbar share action is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * serviceBinding is set before bindService, and serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flipped on each blinker tick, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed on the main thread, so everything posted through
     * it, such as showTrackInfo's runnable, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created.
     */
    private int lastRotationValue = -1;

    /**
     * The last text passed to setTrackTitleText, even when the view was missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires up the controls, restores saved fields, then either builds the playlist at once or
     * asks the manager for it. The receivers are registered only in onStart, so a manager reply
     * that could arrive before then depends on onStart running first in the normal lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio159599_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // Inflates the controls layout into the stub. NO_ID lets the inflated root keep the id
            // from its own layout file instead of receiving one from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updateControlButtons toggles
        // them often. The other buttons are only looked up here to attach this activity as their
        // click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Unlike the buttons, this lookup is used without a
        // null check. Fixed size lets RecyclerView skip a full relayout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Checks the -1 sentinel so a colour that was already resolved is not looked up again.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // gettingTrackInfo is true when the saved state had the info dialog open or a fetch in
        // progress. Such a restore passes a max age of 0 to loadPlaylist instead of 24 hours.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState. A key that is
            // missing yields false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

            // Puts the last title back right away. setTrackTitleText finds the title view itself
            // if needed.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // Restoring these lets a recreated activity keep its refresh item and progress display
            // even when the manager is still busy and the branch below skips recomputing them.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra defaults to -1, so a normal launch requests no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // There are three start paths. With the manager idle and isExpandable returning
        // true, the manager loads the list in the background, and the result comes back as a
        // broadcast that falls back to expanding on PLAYLIST_NOT_LOADED. With the manager idle
        // and false, the list is built here from the resource arrays. While it is busy, only
        // the expandable flag and refresh progress are set up here.
        if (!Audio159599_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The result depends only on the types and files arrays. When it is true, the list is
            // not built here and arrives through a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159599_track_types, R.array.Audio159599_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // 24L * 60L * 60L * 1000L is 86,400,000 ms, one day; the long literals keep the
                // product in long arithmetic.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio159599/playlist_629708_617121_159599";
                // withResources returns a builder, which replaces the old reference, so the
                // assignment is needed.
                builder = builder.withResources(this, R.array.Audio159599_track_files, R.array.Audio159599_track_titles, R.array.Audio159599_track_descriptions, R.array.Audio159599_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                // Creates the adapter for the freshly built list and scrolls to the saved
                // position.
                refreshAdapter();
            }
        }
        else
        {
            // On a first start, compute the flags that a recreated activity would have restored
            // from its saved state.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio159599_track_types, R.array.Audio159599_track_files);
            }
            // If an expansion is already running, show the progress display now. The
            // PLAYLIST_EXPANDED broadcast will collapse it.
            if (Audio159599_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, so lastRotationValue keeps -1 in that case.
        WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme, because the
        // toolbar swatch is not known yet.
        applyThemeColors(-1);
    }

    /**
     * Runs before the options menu is shown, and checks the radio items that match the stored
     * modes, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Only SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int checkedItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(checkedItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The default stays "off" if the switch matches no case.
                int checkedItemId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(checkedItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the toolbar menu, pins or removes the share action, and keeps the refresh item only
     * for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction starts as true and is not changed in this class, so the share action is
        // pinned with its icon unless the field is changed elsewhere.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int iconId = R.drawable.ic_share_black_24dp;

                shareItem.setIcon(iconId);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Here refreshItem first becomes non-null, so a progress request deferred by
        // expandRefreshAction is carried out now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar actions. Items the switch does not handle fall through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position and player state are saved before expanding, so the rebuilt
                // list can scroll back to the same row when refreshAdapter runs.
                savePlaybackState();
                handled = true;

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The stop action name and class come from the service instance. Without a bound
            // service the item is still reported as handled but does nothing.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This action only shows a message; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio159599.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices need a playlist. Without one, handled stays false and the item
            // reaches super.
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

            case R.id.share:
            {
                // The share text comes from the service when it has a track, from the local
                // playlist's current item otherwise, and from the app name as a last resort.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. For a service text
                    // "Song", nowPlaying becomes listening_to("Song"), and a shareable uri "u"
                    // would make it that text plus " u".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // getCurrentIndex of -1 means no current track, so the text stays empty and
                    // the app name fallback below is used.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                // For example, with no track anywhere the shared text is listening_to applied to
                // the app name.
                if (nowPlaying.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                // A plain-text ACTION_SEND intent, handled by whatever share target the user
                // picks.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        // The result is true when the switch handled the item or super did.
        boolean result;
        if (!handled && !super.onOptionsItemSelected(item))
        {
            result = false;
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Carries out a track context menu choice. The group picks the action and the item id is the
     * playlist position. Many actions have two routes: a direct call on the bound service, or an
     * intent that starts the service when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int groupId = item.getGroupId();
        // The item id is the playlist position set in onCreateTrackContextMenu; -1 sends the item to
        // super.
        int position = item.getItemId();

        if (position != -1)
        {
            AudioItem audioItem;

            switch (groupId)
            {
                case GROUP_ID_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.trackType.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case GROUP_ID_CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // Without write-settings access (API 23 and later only), the user first
                        // goes to the system settings screen, and onActivityResult resumes the
                        // request. With access, the storage permission step follows at once.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            requestRingtonePermission(RINGTONE_TYPE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            requestRingtonePermission(RINGTONE_TYPE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                        }
                    }

                    break;
                case GROUP_ID_CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            requestRingtonePermission(RINGTONE_TYPE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                        }
                    }

                    break;
                // Shares the long-pressed track, not the current one. buildNowPlayingText wraps
                // even an empty description, so the app name fallback only applies if that wrapped
                // text is itself empty.
                case GROUP_ID_CONTEXT_MENU_SHARE:
                {
                    Intent intent = null;

                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlaying = "";
                                nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    break;
                }

                // Stopping a download needs a bound cache service. There is no intent fallback for
                // this action.
                case GROUP_ID_CONTEXT_MENU_CACHE_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Queues a download that starts playback once it is done. The cache service gets a
                // PendingIntent that replays a PLAY command for this position, with a second
                // PendingIntent inside it that reloads the playlist file first.
                case GROUP_ID_CONTEXT_MENU_CACHE_PREPARE:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                            {
                                // Each PendingIntent gets its own code from RequestCodes.next().
                                // With flags 0, an equal PendingIntent under an old code could
                                // otherwise be reused along with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist reloadPlaylist = playlist;
                                String title = audioItem.title;
                                // The PLAY intent targets AudioService directly with player type
                                // 0, the playlist id and the manager prefix, so it can be carried
                                // out when this activity is no longer running.
                                Intent sourceIntent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.PLAY", null, Audio159599.this, AudioService.class);
                                sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", position);
                                sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                                if (reloadPlaylist != null)
                                {
                                    sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_ID", reloadPlaylist.id);
                                }
                                sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio159599_PlaylistManager.getIntentBaseName());
                                if (title != null && !title.isEmpty())
                                {
                                    sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TITLE", title);
                                }
                                // The load intent names the same file that savePlaylistState
                                // writes, so the service can restore the list when it runs the
                                // autoplay intent.
                                Intent loadIntent = Audio159599_PlaylistManager.createLoadIntent(this, "Audio159599_playlist.json");
                                sourceIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio159599.this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(Audio159599.this, requestCode, sourceIntent, 0);

                                if (autoplayIntent != null)
                                {
                                    // A bound cache service takes the request directly. Otherwise
                                    // a DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent starts the cache service.
                                    if (cacheService != null)
                                    {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent startIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(startIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(Audio159599.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // A plain download. It is skipped for items that cannot be downloaded and for live
                // streams, and it has no autoplay.
                case GROUP_ID_CONTEXT_MENU_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadAudio(audioItem.uri);
                                }
                                else
                                {
                                    Intent startIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                // Deleting takes the same two routes: a direct call on the bound service, or a
                // DELETE intent that starts it.
                case GROUP_ID_CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                Intent startIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_TRACK_PAUSE:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause only acts when the service plays this playlist and the position is
                        // its current track. Clearing resumePosition and autoResume first keeps
                        // the service from resuming on its own afterwards.
                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_ID_CONTEXT_MENU_TRACK_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets saved progress to zero. For the track that is playing it also seeks to 0.
                // For any other track only the cache progress is reset, which needs a bound cache
                // service.
                case GROUP_ID_CONTEXT_MENU_TRACK_RESET:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean current = false;

                        boolean reset = false;

                        // The current track means the same playlist in the service and this
                        // position as the playlist's current index.
                        current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            reset = true;

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }

                        // The list is redrawn only when something was reset, so rows showing
                        // progress are updated.
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack with resumePosition 0.
                case GROUP_ID_CONTEXT_MENU_TRACK_PLAY:
                case GROUP_ID_CONTEXT_MENU_TRACK_RESUME:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups this method does not know go to super, which returns false for unknown
                // items by default.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    /**
     * Handles the transport and mode buttons. The service commands are sent as intents with
     * startService, so they go through the service's normal command handling.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the service this playlist and starts its current index, or 0 without a
            // playlist. Nothing happens before the service is bound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may return -1 when nothing is current. The value is passed
                    // on unchanged.
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, so nothing starts playing.
                boolean current = isPlayingThisPlaylist();
                if (current)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio159599.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean current = isPlayingThisPlaylist();
                if (current)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio159599.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other stored mode counts as
                // on and turns shuffle off.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own message.
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Comes back from the system write-settings screen. If access is now granted and a request is
     * pending, the storage permission step follows; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both values must be set. A request that was cleared, for example by a cancel, is
                // not replayed.
                if (permissionRequestCode != -1 && permissionRequestArg != -1)
                {
                    requestRingtonePermission(permissionRequestCode, permissionRequestArg);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }

        // Every result, including this one, also reaches super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A cancel by
     * back press or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the ringtone type and position, then explains why system settings access is needed.
     * Only the positive button leaves the app. The negative button, any other button and a cancel
     * all clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int arg)
    {
        permissionRequestCode = type;
        permissionRequestArg = arg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page for this app. It must match the
                        // application id, or the screen cannot show this app's switch.
                        intent.setData(Uri.parse("package:com.gardelio.kendang.dangdutkoplo"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };
        // The cancel listener clears the pending request too, so a back press does not leave a
        // stale request for onActivityResult.
        showPermissionDialog(message, positiveListener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        });
    }
    /**
     * Ensures storage write permission, then starts the ringtone work. With the permission held it
     * runs at once. Otherwise the system request uses the ringtone type (1 to 3) as its request
     * code, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int type, int arg)
    {
        permissionRequestCode = type;
        permissionRequestArg = arg;

        // Storage access is checked because the ringtone is set from a file; setRingtoneFor also
        // requires mounted external storage.
        boolean haveFileWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!haveFileWritePermission)
        {
            // True when the user has refused before. Then an explanation comes first, and the
            // system request follows only after the positive button.
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showPermissionRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode still holds the type here, because only the
                            // negative, default and cancel paths clear it.
                            ActivityCompat.requestPermissions(Audio159599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                            break;
                        }
                    }
                };
                showPermissionDialog(message, positiveListener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types outside 1 to 3 match no case and only clear the pending request.
            switch (type)
            {
            case RINGTONE_TYPE_RINGTONE:
                setRingtoneFor(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                setRingtoneFor(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE_ALARM:
                setRingtoneFor(arg, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared after a direct run, so a later permission result cannot run the same request
            // again.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }
    /**
     * Finishes a storage permission request. The request code picks the ringtone type and
     * permissionRequestArg supplies the playlist position saved before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case RINGTONE_TYPE_RINGTONE:
            // grantResults is empty when the request was interrupted, and that counts as a refusal
            // here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case RINGTONE_TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        // Codes other than 1 to 3, such as those of base class requests, go to super.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every code, so a refusal also ends the pending request.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Creates the two managed dialogs: id 2 shows the track details, and id 3 is the progress
     * dialog shown while they are fetched. Their content is set in onPrepareDialog, which runs
     * each time either is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The info view is inflated once per dialog creation and kept in trackInfoView, which
            // onPrepareDialog and onSaveInstanceState use.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                               {
                                   @Override
                                   public void onCancel(DialogInterface dialogInterface)
                                   {
                                       showingTrackInfo = false;
                                   }
                               }
                       )
                       .create();
                break;
            // Indeterminate, because the info tasks report no progress.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                // Cancelling stops the task and forgets the item. removeDialog discards the
                // managed dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (Audio159599.this.pendingTask != null)
                        {
                            Audio159599.this.pendingTask.cancel(true);
                            Audio159599.this.pendingTask = null;
                            Audio159599.this.pendingItem = null;
                            // Nothing is removed when no task is pending, for example on the asset
                            // failure path where the fallback runnable takes over.
                            Audio159599.this.removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it copies the saved fields into the
     * view. For id 3 it starts the info task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and the view exists, so
                // a dialog restored after being closed keeps its old content.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String trackText;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackText = trackInfoTitle;
                        }
                        else
                        {
                            trackText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has the same pattern: a heading, a divider line and a text view
                    // that are all shown when the field has text and all hidden with GONE when it
                    // is empty. showTrackInfo sets artist, album and year to "", so for stream
                    // info those sections stay hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast section holds the listener and bitrate text that showTrackInfo
                    // builds from a stream's LoadResult.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // Live streams are queried with StreamInfoTask. Other tracks read their own
                    // metadata, from an asset file descriptor or from the remote uri.
                    if (item.trackType.isLiveStream())
                    {
                        // A stream whose uri equals lastStatusHtml is not queried again.
                        // showTrackInfo then gets LoadResult.empty() and shows only the title and
                        // description.
                        boolean show = isNewStatusHtml(item.uri);
                        if (show)
                        {
                            pendingItem = item;
                            Audio159599TrackInfoLoadCallback listener = new Audio159599TrackInfoLoadCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // A single ready callback serves both the asset and the remote task, so
                        // both report to this activity the same way.
                        Audio159599TrackInfoReadyCallback listener = new Audio159599TrackInfoReadyCallback(this, item);

                        // Assets are opened relative to the playlist folder; for example, folder
                        // "music" and path "a.mp3" give "music/a.mp3". openFd throws IOException
                        // when the asset is missing or stored compressed. The fetch is then
                        // abandoned and an Audio159599TrackInfoFallbackRunnable is posted.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String filePath = item.uri;
                                // playlist is null while the manager loads it after a recreation.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filePath = folder + "/" + filePath;
                                }

                                AssetFileDescriptor file = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{file});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio159599TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any track that is not an asset is fetched by uri, whether it is
                            // local or remote.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, an Audio159599TrackInfoErrorRunnable is posted; it runs after the current
                    // showDialog call has returned.
                    if (handler != null)
                    {
                        handler.post(new Audio159599TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewStatusHtml(String path)
    {
        return path != null && !path.equals(lastStatusHtml);
    }

    /**
     * Cancels a running info task, because the callbacks built in onPrepareDialog hold this
     * activity. It also drops the service reference; the unbind already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            // cancel(true) may interrupt the task's thread as well as preventing its result
            // callback.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position and state each time the screen leaves the foreground, so
     * refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player service and registers the receivers for player, ringtone and playlist
     * manager broadcasts. Each step checks its field first, so a second onStart without an onStop
     * does not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference changed on another screen takes effect when the
        // user comes back.
        playerType = PodcastPreferences.getPlaybackType(this);

        // The START intent with BIND_AUTO_CREATE creates the service if needed. The connection
        // arrives later in onServiceConnected, so audioService is still null at the end of this
        // method on a first bind.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The filters list exactly the actions AudioServiceReceiver tests, and the receiver is
        // dropped again in onStop.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The manager's replies to load, expand and save requests arrive here. A request sent
        // while the activity was stopped is answered with no receiver registered.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle state. onServiceConnected calls
        // refreshControls again.
        refreshControls();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;

    /**
     * Receives the player service. On connect it shares one playlist with the service, carries out
     * any pending auto-play and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its reference is read. The checks below
            // allow for a null result.
            audioService = (AudioService)((ServiceBinder)binder).reference.get();
            serviceBound = true;
            refreshControls();

            // A service that is paused on this playlist starts the blinking time display right
            // away, the same as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            boolean isCurrent;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this list without auto-resume, so
                // connecting never starts playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    isCurrent = playlist.isSamePlaylist(servicePlaylist);
                    if (isCurrent)
                    {
                        // When both describe the same playlist, the service's instance replaces
                        // ours and goes into the adapter. The screen then reads the current index
                        // and state the service updates.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track from the launching intent wins over autoPlayFirst, and both requests are
                // consumed here so refreshAdapter does not repeat them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are set after the connect because getShuffleMode and getRepeatMode may
            // read the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is reset. audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;


    /**
     * On connect it switches the cache service to the shared "audio_cache.dat" file and passes
     * "Audio159599_cache.dat" to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio159599_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible, making paused playback
     * blink. resetBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Undoes what onStart set up. It saves an expandable list, cancels the cache sync, unbinds the
     * player, unregisters the receivers, drops views that refreshControls looks up again, and
     * hides the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager reports a save or expansion in progress; an expansion already
        // saves its result because of SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio159599_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        // Cancelling here means onPostExecute returns without redrawing, since it checks
        // isCancelled.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again. onServiceDisconnected is not
        // called for an explicit unbind, so it cannot reset them. A bind still pending, or one
        // whose service was lost, is unbound too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Every registered receiver is unregistered and set to null, so onStart registers a fresh
        // one next time.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes refreshControls and setTrackTitleText find the views
        // again after a restart. It also stops progressUpdater, which checks seekBar before
        // rescheduling.
        trackTitleView = null;
        seekBar = null;

        // No expansion result can reach this activity while it is stopped, so the progress display
        // is hidden now. onCreateOptionsMenu or onStart paths show it again if needed.
        collapseRefreshAction();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The track info fields are always written, and the
     * scroll position only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is running. On recreation its presence makes
        // onCreate load the playlist with max age 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view at save time. When the dialog is closed the
        // key is left out, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring happens in onCreate, so this only calls super, which restores view state and
     * managed dialogs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After the activity was stopped, an expandable list is brought up to date from the manager's
     * last status. EXPANDED starts a new expansion, SAVED reloads the file with one day's max age
     * (86,400,000 ms), and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // readStatus reflects the last manager operation, which may have finished while this
            // activity was stopped and its receiver unregistered.
            PlaylistStatus status = Audio159599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Shows a short message through the shared Toast. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created once with empty text, then updated with setText for every
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * True only when the service is bound, a playlist exists and the service reports the same
     * playlist. Seeking, the previous and next buttons and the broadcast handling all depend on
     * it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Maps a cache entry's local path through the cache service and checks that the file exists.
     * It is false without a cache service or for a null or empty path.
     */
    private boolean isCachedFile(String localPath)
    {
        return cacheService != null && localPath != null && localPath.length() > 0 && new File(cacheService.getLocalPath(localPath)).exists();
    }
    /**
     * Package-private, so other classes of this package can call it. It forgets the fetch without
     * closing the progress dialog or showing anything.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }
    /**
     * Only resets the saved scroll offset; the text fields keep their values.
     */
    void refreshTrackInfoText()
    {
        trackInfoScrollY = 0;
    }
    /**
     * Takes a fetch result from any thread. It clears the fetch state at once and posts the dialog
     * work to the UI thread handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Inside the runnable the progress dialog is removed before the info dialog is shown,
            // so the two are never on screen together.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String trackInfoText;
                    // The result is compared by reference with LoadResult.empty(). A null result
                    // is handled the same way: title only, with an empty shoutcast section.
                    if (loadResult != null && loadResult != LoadResult.empty())
                    {
                        String lineEnd = System.getProperty("line.separator");

                        // With a stream title the dialog title gets two line breaks, so "Radio"
                        // and "Song" show as "Radio", a blank line, then "Song".
                        if (loadResult.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineEnd + lineEnd + loadResult.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online for any non-zero status and offline for 0.
                        // Listener counts, peak, maximum and bitrate follow, each on its own line.
                        trackInfoText =
                                getString(loadResult.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                )
                                + lineEnd
                        + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
                        + lineEnd
                        + getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
                        + lineEnd
                        + getString(R.string.metadata_max_listeners, loadResult.maxListeners)
                        + lineEnd
                        + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }

                    trackInfoShoutcast = trackInfoText;
                    // Empty strings hide the artist, album and year sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from these fields only because
                    // showingTrackInfo was set just before.
                    showDialog(2);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Picks the active and inactive control colours and tints the controls. -1 means the active
     * colour comes from the toolbar theme; any other value is used as given.
     */
    private void applyThemeColors(int themeTextColor)
    {
        // When the theme cannot be resolved, activeColor keeps its previous value.
        if (themeTextColor == -1)
        {
            int themeResource = ThemeUtils.resolveThemeResource(Audio159599.this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeFromResource(Audio159599.this, themeResource));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = themeTextColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // colour, worked out from activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;

        int themeResource = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themeFromResource(this, themeResource), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // recolour them once the modes are known.
        ImageView shuffleControl = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null)
        {
            shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatControl != null)
        {
            repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView)findViewById(R.id.time_total);
        if (durationView != null)
        {
            durationView.setTextColor(activeColor);
        }
    }

    /**
     * The toolbar colours are known now. A background of -1 leaves the controls bar unchanged, and
     * the text colour is passed on to re-tint every control.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The shuffle indicator is drawn in the active colour for SHUFFLE and in the inactive colour
     * with the plain icon for SEQUENTIAL. The default branch covers any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat indicator shows the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise. OFF uses the inactive colour, and both repeating modes use the active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both the local list and the service's list. The service list is shuffled separately
     * only when matches does not report it equal to the local one, so a shared list is not
     * shuffled twice. The mode is stored by its enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the list. Going back to SEQUENTIAL just changes
            // the mode field and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        // The service's list gets the mode even when it is another playlist, because the mode is a
        // player-wide setting stored in shared preferences.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name in the player preferences. getShuffleMode reads it back
                // first, so this value takes precedence over the playlist fields.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Gives the repeat mode to the service and the local playlist, updates the icon, stores the
     * enum name under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service is told through its own setter rather than through its playlist field,
            // so the mode applies even when the service plays another list.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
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
        {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Looking them up lazily covers calls made
     * before onCreate cached them.
     */
    private void updateControlButtons(boolean playing)
    {
        // Pause appears only when playback is active on this playlist. Playing another screen's
        // list still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. Each
     * failed check shows its own message instead.
     */
    private void setRingtoneFor(int position, int ringtoneType)
    {
        // Checked first because the service writes a file. Without mounted external storage the
        // message names the requested type through getSetTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, and that shows the could-not-get-item
                // message.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // A live stream has no file that could become a ringtone, so it is refused
                    // with a message naming the type.
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone needs a phone radio. Notification and alarm sounds go ahead
                        // without one.
                        if (hasCellRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The folder goes along with the item so the service can resolve asset
                            // paths the same way the track info code does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display label. The three callers' types are the only
     * accepted ones.
     */
    private String getSetTypeLabel(int ringtoneType)
    {
        int resourceId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            // Any other type throws, so a new ringtone type needs a case here before it is passed
            // to either message.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Uses the audio_main layout, which must contain the recycler, the controls stub and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up once and then cached. Unlike trackTitleView and seekBar, onStop does
     * not clear it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Does nothing until the time view has been looked up. Stopping the blinker may leave the view
     * hidden mid-blink, so visibility is forced back on.
     */
    private void resetBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service once a second while it plays. It
     * stops rescheduling itself once playback stops or onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                // -1 means the position is unknown. The bar is given -1, which SeekBar clamps to
                // its minimum, and the time reads "0:00".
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

                // Rescheduling on the seek bar's own queue ties the updates to the view. While
                // paused nothing is posted, and the next Playing broadcast restarts the updates
                // through refreshControls.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Puts the playback controls in line with the service: live values when the service plays this
     * playlist, the idle display otherwise.
     */
    private void refreshControls()
    {
        // The seek bar is looked up again on every call, because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Seeking, the time display and the play/pause state are only meaningful for this
            // playlist, so a service playing another list leaves the screen in its idle state.
            boolean samePlaylist = audioService != null && isPlayingThisPlaylist();

            if (audioService != null && samePlaylist)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The duration becomes the bar's maximum, so progress values and seek
                    // positions are both in the service's position units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when the view has not been looked up, nothing is
                    // shown, or it shows the no_track placeholder. A more specific title, such as
                    // an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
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
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater only while audio is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. Only user drags are handled, so
                // the updater's own setProgress calls do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated)
                    {
                        if (userInitiated)
                        {
                            if (audioService != null)
                            {
                                // The time text follows the drag even when the service plays
                                // another list, but only a drag on this playlist moves playback.
                                boolean canSeek = isPlayingThisPlaylist();
                                if (canSeek)
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                boolean playing = audioService.isPlaying();
                updateControlButtons(playing);
            }
            else
            {
                // The idle state: the bar is disabled at 0, play is shown, both times read "0:00",
                // the title shows no_track and the blink stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetBlink();

                {
                    // The rows are redrawn so no row still looks like it is playing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Makes index current in the local list and, when the service is bound, starts that track
     * there. Without a service only the local index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set even when no track plays afterwards, so a later play button press
            // starts from it.
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, whose rows are in playlist order. An adapter that
        // is missing or returns no item means nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshControls see trackTitleView as null and
            // show the new track's now-playing text.
            trackTitleView = null;

            // With the service not bound, the play intent itself is used to bind again; otherwise
            // the controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. The STATE extra must name a
     * PlayerState constant, because valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean fromMe = isPlayingThisPlaylist();

            if (!fromMe)
            {
                return;
            }

            if ("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(audioState);

                switch (state)
                {
                    // Playing refreshes the whole control area, which also restarts the progress
                    // updater, and stops any blinking.
                    case Playing:
                        refreshControls();
                        updateControlButtons(true);
                        resetBlink();
                        break;

                    // Stopped resets the bar and time and shows play. A real title becomes blank,
                    // while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the new track's text and the pause button before any
                    // position is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the rows, because they show each track's play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, so a broadcast without it moves the bar to
                    // the start.
                    int seekPos = intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text != null && text.length() != 0)
                {
                    // While the service is stopped, new text blanks a shown title instead of
                    // replacing it, matching the Stopped branch above.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR".equals(action))
            {
                // The error message takes the title line. A broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     * Neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list. A service without a list takes
        // the new one directly, skipping the matching below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearCache();

                // playlist is the field, which both callers have already set to newPlaylist. When
                // the service list no longer matches it, the list is only replaced if isSamePlaylist
                // still calls the two the same playlist. In any other case this returns without
                // calling setPlaylist, and the service keeps its own list.
                boolean trackMismatch = !servicePlaylist.matches(playlist);
                if (trackMismatch)
                {
                    boolean samePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (!samePlaylist)
                    {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing.
                    boolean currentMatches = serviceIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem());
                    if (!currentMatches)
                    {
                        // Otherwise the playing item is looked up in the new list, first with
                        // indexOf and then by uri. For example, a track playing at index 3 of the
                        // old list that sits at index 5 of the new one makes 5 current.
                        serviceIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // A track that cannot be found leaves -1, isValidIndex rejects it and the new
                    // list's current index stays unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The player state is copied so the new list reports the same state as the one it
                // replaces, for example Paused.
                newPlaylist.playerState = audioService.getState();
            }
            // The service now plays from the new list with no resume offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Turns the manager's broadcasts into a new playlist field. A loaded list is applied and
     * saved, a missing file starts an expansion, an expansion result is applied, and an error with
     * status ERROR_EXPANDING hides the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old playlist, before the field is replaced. The service
                // is handed the new list again below only when it had none or played this one.
                boolean remoteControlled = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are captured first and copied onto the new list, so a loaded or
                // expanded list does not bring back modes saved with it.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // getCurrentPlaylist gives null when nothing is waiting, and the broadcast is then
                // ignored.
                Playlist newPlaylist = Audio159599_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list straight back to the file, with the current modes
                    // applied.
                    savePlaylistState();

                    // This repeats the hand-over done in applyPlaylistToService, even in cases
                    // where that method returned early because the service's list did not match.
                    if (remoteControlled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    // After a load, a service paused on this list starts the blinking time
                    // display, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt from the resource arrays, with the
                // progress display shown.
                expandPlaylist();
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as for a loaded list, without saving, because the manager
                // saves an expansion itself.
                boolean remoteControlled = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio159599_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (remoteControlled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The progress display is hidden even when no list arrived, because the expansion
                // is over either way.
                collapseRefreshAction();
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes anything, by hiding the progress
                    // display.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares each track's cache entry with the files on disk and with what the player is doing,
     * runs in the background, then redraws the list if any entry changed. owner must be set before
     * execute(), since doInBackground reads its fields.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object>
    {
        /**
         * The activity whose playlist, cache service and player are checked. It is read on the
         * background thread.
         */
        Audio159599 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Void[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Keeping a file pinned requires Wi-Fi to be available. Queued downloads are
                // restarted only when isDownloadAllowed reports true.
                boolean cacheAllowed = NetworkUtils.isWifiAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean current = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty(). current is false in that case, so fixNow below is true
                    // for every playing or streaming entry.
                    AudioItem item = current ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem localItem = owner.playlist.getItem(i);
                        if (localItem != null)
                        {
                            String path = localItem.uri;
                            boolean isSame = localItem.isSameAs(item);

                            if (owner.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                // A pinned entry whose file is gone, or seen without Wi-Fi, is
                                // unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean isCachedFile = cacheAllowed && owner.isCachedFile(cacheItem.localPath);
                                    if (!isCachedFile)
                                    {
                                        owner.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned downloaded entry is pinned when its file exists
                                    // and Wi-Fi is available; otherwise it falls back to NONE.
                                    // Either way the entry changed.
                                    boolean isCachedFile = cacheAllowed && owner.isCachedFile(cacheItem.localPath);
                                    if (isCachedFile)
                                    {
                                        owner.cacheService.setItemPinned(path, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry is only asked to download again when downloads
                                // are allowed and the track is a downloadable, non-live item.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    boolean shouldQueue = localItem.isDownloadable() && !localItem.trackType.isLiveStream();
                                    if (shouldQueue)
                                    {
                                        owner.cacheService.downloadAudio(localItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked playing or streaming is set to STOPPED
                                    // unless it is the track the service is actually playing from
                                    // this list.
                                    boolean fixNow = !current || !isSame;
                                    if (fixNow)
                                    {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the entry as it is.
                            if (current)
                            {
                                if (isSame)
                                {
                                    CacheItem.CacheState newState;
                                    if (owner.audioService.isPlaying())
                                    {
                                        newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                        owner.cacheService.setStatus(path, newState);
                                        changed = true;
                                    }
                                    else if (owner.audioService.isPaused())
                                    {
                                        newState = CacheItem.CacheState.PAUSED;
                                        owner.cacheService.setStatus(path, newState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the pinning checks run, because no entry can be
                    // matched to a playing track.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem localItem = owner.playlist.getItem(i);
                        if (localItem != null)
                        {
                            String path = localItem.uri;

                            if (owner.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                if (cacheItem.pinned)
                                {
                                    boolean isCachedFile = cacheAllowed && owner.isCachedFile(cacheItem.localPath);
                                    if (!isCachedFile)
                                    {
                                        owner.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCachedFile = cacheAllowed && owner.isCachedFile(cacheItem.localPath);
                                    if (isCachedFile)
                                    {
                                        owner.cacheService.setItemPinned(path, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
            }

            // The result reports whether any entry changed, and onPostExecute redraws only then.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task, or one that changed nothing, leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Shows the current playlist, scrolls to the saved row and carries out a pending auto-play
     * request. It does nothing before the recycler exists.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The first call creates the adapter, with this activity as its click and menu
            // listener. Later calls only swap in the new list, so scrolling and the listeners stay
            // in place.
            if (adapter == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159599));
            }
            else
            {
                TrackListAdapter playlistAdapter = (TrackListAdapter)adapter;
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
        }

        // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position;
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both the playlist and the service. If either is missing, the request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track is started only when the service reports isStopped, or when it is
                // paused on another playlist. In every case the request is dropped afterwards.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                // Like the track request above, playing track 0 must not interrupt a track that is
                // playing or paused on this list.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads the shuffle mode from the player preferences, defaulting to SEQUENTIAL. A stored name
     * that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPlayerPreferences();
        String shuffleMode = null;
        // The playlist and service fallbacks below are used only when no preferences object is
        // returned.
        if (prefs != null)
        {
            shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        // The order is: preferences, then the local playlist, then the service, then SEQUENTIAL.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }
    /**
     * Same rules as getShuffleMode, with "REPEAT_MODE" and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPlayerPreferences();
        String repeatMode = null;
        if (prefs != null)
        {
            repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * A fixed file name rather than this class's name, so the modes are stored apart from the
     * private file that getPreferences gives savePlaybackState and refreshAdapter.
     */
    private SharedPreferences getPlayerPreferences()
    {
        String name = "com.gardelio.kendang.dangdutkoplo.AudioActivity";

        return getSharedPreferences(name, MODE_PRIVATE);
    }
}
