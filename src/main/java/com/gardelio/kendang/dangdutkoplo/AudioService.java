package com.gardelio.kendang.dangdutkoplo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. The screens bind it with the START action,
 * hand it their playlist and start it with PLAY (a track index), PAUSE, STOP, PREVIOUS and NEXT. At
 * a track's end it moves on as the playlist's shuffle and repeat modes say. It reports through
 * local broadcasts, and shows a now-playing notification while it plays. Positions are in seconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /** Mixed case: the STATE extra carries name() and the screens read it back with valueOf. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.gardelio.kendang.dangdutkoplo.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks, which run on their worker threads. */
    private static volatile AudioService instance;

    /** Where the next track starts, in seconds. The screens set it before each hand-over or play. */
    int resumePosition;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    /** Whether playback resumes when the audio focus lost for a while comes back. */
    private boolean autoResume = true;
    private boolean pausedForFocus;

    /** A manager loaded a playlist: if it is the one this service plays, it replaces the list. */
    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A manager expanded a playlist: if it is the one this service plays, it replaces the list. */
    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    private static void adopt(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (newPlaylist != service.playlist && newPlaylist.isSamePlaylist(service.playlist)) {
                    // The track that plays keeps its place in the new list.
                    int index = newPlaylist.indexOf(service.currentItem);
                    if (index != -1) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    if (ACTION_PREVIOUS.equals(action)) {
                        playlist.previous();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    }
                }
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays track index, or the current track (else the first) for an index outside the list. The
     * paused track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (state == PlayerState.Paused && item.isSameAs(currentItem)) {
            resume();
        } else if (state == PlayerState.Stopped || !item.isSameAs(currentItem)) {
            start(item);
        }
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null) {
            start(item);
        } else {
            stop();
        }
    }

    /** An asset is opened through its file descriptor; a file, URL or live stream by its uri. */
    private void start(AudioItem item) {
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0 && !currentItem.trackType.isLiveStream()) {
            mp.seekTo(resumePosition * 1000);
        }
        resumePosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        playCurrent();
    }

    /** A track that cannot be played ends in ERROR; the service stays for the next request. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = currentItem.title;
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        sendError(getString(R.string.unable_to_play_track, title));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus && autoResume && state == PlayerState.Paused) {
                resume();
            }
            pausedForFocus = false;
        } else if (state == PlayerState.Playing) {
            pause();
            pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        updateNotification();
    }

    /** The notification shows while a track plays; a tap opens the screen that owns the playlist. */
    private void updateNotification() {
        if (state != PlayerState.Playing) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The track that plays goes on; the next one comes from the new list. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Seconds; only a loaded track can seek. */
    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position * 1000);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Seconds, -1 when no track is loaded. */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() / 1000 : -1;
    }

    /** Seconds, -1 when unknown: no track loaded, or a live stream. */
    int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration < 0 ? -1 : duration / 1000;
    }

    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
