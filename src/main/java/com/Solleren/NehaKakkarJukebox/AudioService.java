package com.Solleren.NehaKakkarJukebox;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The app's player. It plays the items of its playlist with one MediaPlayer at a time and reports
 * every change through local broadcasts. The screen binds it and starts it with the actions below.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.Solleren.NehaKakkarJukebox.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Solleren.NehaKakkarJukebox.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Solleren.NehaKakkarJukebox.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Solleren.NehaKakkarJukebox.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Solleren.NehaKakkarJukebox.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.Solleren.NehaKakkarJukebox.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Solleren.NehaKakkarJukebox.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.Solleren.NehaKakkarJukebox.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.Solleren.NehaKakkarJukebox.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.Solleren.NehaKakkarJukebox.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.Solleren.NehaKakkarJukebox.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Solleren.NehaKakkarJukebox.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.Solleren.NehaKakkarJukebox.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solleren.NehaKakkarJukebox.extra.ERROR_MESSAGE";

    /**
     * How often a failing track is tried again before ERROR, and the pause before each try.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /**
     * The names go out in the STATE extra and are read back with valueOf.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The running instance, so the playlist manager can hand it a playlist.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * Failed tries at the current track. The screen sets it to 0 with each request.
     */
    int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;

    /**
     * True once the player in use has been prepared; a track paused while it opens is not.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;

    /**
     * The item loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoResume;
    private String nowPlayingText = "";

    private final Runnable retryTask = new Runnable() {
        @Override
        public final void run() {
            startTrack();
        }
    };

    /**
     * A passing loss of focus pauses and marks the track for auto-resume; the gain plays it again
     * unless setAutoResume(false) or a request from the screen came in between. A lasting loss
     * only pauses.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                pause();
            } else if (state == State.Playing) {
                pause();
                autoResume = true;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (state == State.Preparing) {
                mediaPlayer.start();
                setState(State.Playing);
            }
        }
    };

    /**
     * The playlist's repeat and play modes pick the next track; moveNext refuses only at the end
     * with repeat off, and then the player stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_END)) {
                retryCount = 0;
                startTrack();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            failTrack();
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public final void onSeekComplete(MediaPlayer mediaPlayer) {
            if (isPrepared()) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
            }
        }
    };

    /**
     * The playlist manager hands over a playlist it loaded; the running service takes it only
     * when it holds none. Posted, because the manager calls from its worker thread.
     */
    public static void setActivePlaylist(Playlist playlist) {
        handOver(playlist, false);
    }

    /**
     * The playlist manager hands over a playlist it expanded; the running service takes it when it
     * holds none, or when it is stopped on the same playlist.
     */
    public static void updatePlaylist(Playlist playlist) {
        handOver(playlist, true);
    }

    private static void handOver(final Playlist newPlaylist, final boolean replaceSame) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = runningService.get();
                if (service == null || newPlaylist == null) {
                    return;
                }
                Playlist held = service.playlist;
                if (held == null || held.size() == 0
                        || (replaceSame && service.state == State.Stopped && held.isSamePlaylist(newPlaylist))) {
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        runningService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only brings the service up for the bind. PLAY plays TRACK_INDEX, or the current
     * track when the index is missing or invalid.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            autoResume = false;
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            autoResume = false;
            skip(ACTION_NEXT.equals(action));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(retryTask);
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * The track already in the player goes on (a paused one resumes); any other starts anew.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (state != State.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Moves to the previous or next track and plays it. A stopped player only moves the
     * selection; its state broadcast has the screen redraw the list.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        if (forward) {
            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.movePrevious();
        }
        retryCount = 0;
        if (state == State.Stopped) {
            setState(State.Stopped);
        } else {
            startTrack();
        }
    }

    /**
     * Opens the playlist's current item in a new player and prepares it asynchronously: a bundled
     * asset (under the playlist's folder when it has one), the track's file in the app's audio
     * cache when it is there, or else a file path or URL.
     */
    private void startTrack() {
        handler.removeCallbacks(retryTask);
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null || currentItem.uri == null) {
            stop();
            return;
        }
        String uri = currentItem.uri;
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        String cachedPath = cacheMap != null && cacheMap.isCached(uri) ? cacheMap.getFilePath(uri) : null;
        if (cachedPath != null && new File(cachedPath).exists()) {
            uri = cachedPath;
        }
        String lowerUri = uri.toLowerCase(Locale.US);
        streaming = lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekListener);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    /**
     * A failed track is tried again after a pause, up to MAX_RETRIES times; then the player
     * stops and ERROR carries the message.
     */
    private void failTrack() {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            if (state != State.Preparing) {
                setState(State.Preparing);
            }
            handler.postDelayed(retryTask, RETRY_DELAY_MILLIS);
        } else {
            String message = getString(R.string.unable_to_play_track, nowPlayingText);
            stop();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
    }

    /**
     * A track that is still opening, or waiting for a retry, is paused before it starts.
     */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            handler.removeCallbacks(retryTask);
            setState(State.Paused);
        }
    }

    /**
     * A track paused before it opened starts when it is prepared, or is opened anew when its
     * player was let go for a retry.
     */
    private void resume() {
        if (state == State.Paused) {
            if (player == null) {
                startTrack();
                return;
            }
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing);
            }
        }
    }

    private void stop() {
        handler.removeCallbacks(retryTask);
        releasePlayer();
        currentItem = null;
        autoResume = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the loaded track comes from an http or https URL, not from the audio cache.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
