package com.Solleren.NehaKakkarJukebox;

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
import android.support.v7.app.ActionBar;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track-select and
 * track-menu listener; refreshPlaylistView passes this for the context and both listeners when it
 * creates the PlaylistAdapter.
 */
public class Audio476908 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Static, so one ActivityAdState is shared by every instance in the process; shouldShowAds
     * fills it on the first call and returns the cached answer afterwards.
     */
    private static AndromoActivity.ActivityAdState adState = new AndromoActivity.ActivityAdState();

    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate; stays -1 when no
     * entry matches. ActivityTitles.getTitle uses it for the fallback share text.
     */
    int activityIndex;

    private LocalBroadcastManager broadcastManager;

    /**
     * True from the moment the track info dialog is shown until its OK button or cancel clears it;
     * saved and restored with the instance state so onPrepareDialog knows whether to fill the
     * dialog.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog; showTrackInfoDialog resets it to 0 for
     * each new item.
     */
    int trackInfoScrollY;

    /**
     * This and the following trackInfo strings are written by fillTrackInfo or restored from the
     * saved state, and read by onPrepareDialog; a null or empty value hides that row's heading,
     * divider line and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched: set by the context menu before the progress dialog opens,
     * read by onPrepareDialog, saved under "GettingTrackInfo" while non-null, and cleared when the
     * info dialog is shown, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;

    /**
     * Background task fetching track info; kept so the progress dialog's cancel and onDestroy can
     * cancel it, and set to null once its result is shown.
     */
    LoadTask infoTask;

    /**
     * Declared volatile so a write from one thread is seen by reads on another. A live stream
     * whose URI equals this value skips the network lookup and shows empty stream stats instead;
     * saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * Obtained from the ServiceBinder in cacheConnection; null until the cache service connects.
     * Many context menu actions fall back to starting AudioCacheService with an intent while this
     * is null.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained from the ServiceBinder in serviceConnection and set to null in onDestroy; most
     * methods test it for null before use, because playback commands can only be built from it.
     */
    private AudioService audioService;

    /**
     * The three receivers are created and registered with the LocalBroadcastManager in onStart
     * only while null, and unregistered and set back to null in onStop, so each is registered at
     * most once per start.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background color of the music controls, stored only when onThemeColorsChanged receives a
     * value other than -1.
     */
    private int layoutColor;

    /**
     * Refresh action in the options menu, kept only when refreshNeeded; the spinner methods swap
     * its action view. Null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Started once the cache service connects and cancelled in onStop, so the sync never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
     * R.string.no_track to decide whether the title may be replaced, and saved as "StatusText".
     */
    private String statusText;

    /**
     * Result of Playlist.isExpandable; when true the playlist goes through the manager service
     * (load on create and restart, save on stop) instead of being built directly from resource
     * arrays.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either by the service connection callback or by refreshPlaylistView, whichever finds
     * both a playlist and a service first.
     */
    private int autoPlayTrack;

    /**
     * When true and no autoPlayTrack is set, track 0 is played once a playlist and the service are
     * both available; cleared after that attempt.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int autoPlayDisplayRotation;

    /**
     * Vertical layout for the track list; savePosition reads its first fully visible item into
     * "listIndex" and refreshPlaylistView scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * honors it, and it is saved in the instance state.
     */
    private boolean startSpinnerWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer, both -1 when nothing is pending. The type doubles as the storage permission request
     * code so onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType;

    private int pendingPermissionTrack;

    /**
     * These view references are looked up lazily and cached; onStop sets seekBar and
     * trackTitleView to null so the next start looks them up again, and updatePlaybackUi refetches
     * the seek bar on every call.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The playlist this screen shows. After the service connects it can become the very same
     * object the service holds, so changes to its index or modes then affect playback directly.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlaybackMode playbackMode;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheItemListener pendingLoad;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast instead of
     * creating another one.
     */
    private Toast toast;

    /**
     * Tint for enabled controls and active indicators; inactiveColor tints indicators that are
     * off. Both start equal and are recomputed by applyThemeColors.
     */
    private int activeColor;

    private int inactiveColor;

    /**
     * Runs once per second while the service plays, updating the seek bar and current time; it
     * reschedules itself only while isPlaying is true, so it stops on its own when playback halts
     * or the seek bar is cleared.
     */
    private Runnable progressTicker;

    protected RecyclerView recyclerView;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from the bindService
     * request until onStop. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    private ServiceConnection serviceConnection;

    /**
     * Feature switches for the track menu; all start true, and each gates both adding its menu
     * item and handling it.
     */
    private boolean ringtoneEnabled;

    private boolean notificationEnabled;

    private boolean alarmEnabled;

    private boolean shareEnabled;

    private boolean shareMenuVisible;

    /**
     * Blinks the current time while playback of this playlist is paused; startTimeBlink and
     * stopTimeBlink drive it through its running flag.
     */
    private PeriodicTicker timeBlinker;

    /**
     * Visibility to apply on the next blink tick; flipped after every tick.
     */
    private boolean timeVisible;

    /**
     * Created with the activity, so it posts to the thread that constructs the activity, which for
     * an Activity is the main thread; used to move dialog work onto that thread.
     */
    final Handler handler;

    /**
     * True after the cache service connects; onStart binds the cache service again only while
     * false.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection;

    /**
     * Sets field defaults and creates the service callbacks and runnables; nothing here touches
     * views, because the layout does not exist yet.
     */
    public Audio476908() {
        activityIndex = -1;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        // Placeholder tints; applyThemeColors at the end of onCreate replaces both from the
        // toolbar theme.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        timeVisible = false;
        handler = new Handler();
        autoPlayDisplayRotation = -1;
        autoPlayTrack = -1;
        // Called on bind: takes the service reference, refreshes the controls, then reconciles
        // playlists and runs any pending auto-play.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The reference comes from the binder's serviceRef, so it can be null; every use
                // below checks audioService first.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshing before reconciling makes the controls reflect the service's current
                // state as soon as the bind completes.
                updatePlaybackUi();
                // A paused track from this playlist makes the elapsed time blink, matching the
                // Paused branch of AudioServiceReceiver.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
                // When the service has no playlist it takes this one; when it holds an equal
                // playlist the activity adopts the service's instance so index and player state
                // are shared, and the adapter is pointed at it. A service playing some other
                // playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object rather than pushing ours keeps the
                        // service's current index and state intact.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A specific track from the launching intent wins over the generic pending
                    // request for track 0; both flags are cleared so the play happens once per
                    // launch.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators come from the stored preferences, not from the service, so they show
                // what a newly built playlist would use.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // serviceBinding stays as it was, so onStop still unbinds after a disconnect.
                serviceBound = false;
            }
        };
        // On connect, makes the shared cache file current, merges this activity's own cache file
        // into it when one exists, then starts the cache sync task.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                AudioCacheService audioCacheService = cacheService;
                // If no cache map is loaded, the shared file is loaded. If another file is
                // current, an empty current name just switches; otherwise the old map is stored
                // and saved under its own name before switching, so its entries are not lost.
                String sharedFilename = "audio_cache.dat";
                if (sharedFilename.length() > 0) {
                    if (audioCacheService.cacheMap == null) {
                        audioCacheService.setCurrentFile(sharedFilename, false);
                    } else if (!sharedFilename.equals(audioCacheService.currentFile)) {
                        // Example: with currentFile "x.dat" the else branch stores the map under
                        // "x.dat", saves it, then switches to "audio_cache.dat"; with an empty
                        // currentFile there is nothing to save first.
                        if (audioCacheService.currentFile == null
                                || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile(sharedFilename, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile(sharedFilename, false);
                        }
                    }
                }
                // The per-activity file is merged only when AudioCacheService.isNotFound says it
                // exists and it is not already the current file; AudioCacheLoader does the merge
                // and deletes the file afterwards, per the MERGE_AND_DELETE extra.
                AudioCacheService service = cacheService;
                String filename = "Audio476908_cache.dat";
                if (filename.length() > 0 && !AudioCacheService.isNotFound(service, filename) && !filename
                        .equals(service.currentFile)) {
                    // Merge the activity's own cache file into the shared one.
                    Intent intent =
                            new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FILENAME", filename);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.MERGE_AND_DELETE", true);
                    service.startService(intent);
                }
                // Started only after the cache map has been settled above, so the sync task reads
                // the shared file's entries.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // pendingLoad is dropped together with the binding that could serve it.
                pendingLoad = null;
            }
        };
        // Each tick applies timeVisible and then flips it. Starting with timeVisible false, the
        // first tick hides the time, the second shows it, and so on, one step per ticker interval.
        timeBlinker = new PeriodicTicker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (timeVisible) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the service position, shows it, and posts itself again after 1000 ms only while
        // the service is playing.
        progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    // onStop sets seekBar to null, which ends the loop at its next tick.
                    if (seekBar == null) {
                        return;
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for an item. With a title, present artist, album and year are
     * joined inside parentheses, e.g. title "Song", artist "A", year "2001" gives "Song (A,
     * 2001)", and album "B" with year "2001" gives "Song (B, 2001)". Without a title the item's
     * URI is used instead.
     */
    private String buildListeningText(AudioItem audioItem) {
        String extraInfo = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // A null or empty title falls back to the URI; when both are empty the extra text
            // stays "".
            if (trackTitle == null || trackTitle.length() <= 0) {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    extraInfo = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present; a bare title is used unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    extraInfo = trackTitle + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum) {
                            extraInfo += ", " + album;
                        }
                        if (hasYear) {
                            extraInfo = extraInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        extraInfo = extraInfo + album;
                        if (hasYear) {
                            extraInfo = extraInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        extraInfo = extraInfo + year;
                    }
                    trackTitle = extraInfo + ")";
                }
                // A shareable URI is appended after one space, e.g. "Song (A) " followed by the
                // URI.
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
                extraInfo = trackTitle;
            }
        }

        // A null item still yields the formatted sentence, with an empty argument.
        return getString(R.string.listening_to, extraInfo);
    }

    /**
     * maxAgeMillis is passed to the manager as the maximum age of the saved playlist file, in
     * milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the JSON file named below; its answer arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent =
                new Intent("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.action.LOAD", null, this, Audio476908_PlaylistManager.class);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.FILENAME", "Audio476908_playlist.json");
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares the info dialog texts. Artist, album and year are reset to empty strings so their
     * rows hide; the description comes straight from the item.
     */
    void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
        // ShoutcastStats.empty() is compared by reference, so only that exact object, or null,
        // counts as having no stream stats.
        if (stats == null || stats == ShoutcastStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is put under the item title after two line separators.
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online. The stats text has five lines: status, current
            // and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            int statusStringRes = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(statusStringRes) + lineSeparator + getString(R.string
                    .metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator + getString(R.string
                    .metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners)) + lineSeparator + getString(R.string
                    .metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners)) + lineSeparator + getString(R.string
                    .metadata_bitrate,
                    Integer.valueOf(stats.bitrate));
        }
        // These rows stay hidden because onPrepareDialog hides empty values.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for an item with the given stats. The work is posted to the handler so
     * the dialog calls run on the thread the activity was created on.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastStats stats) {
        // Clearing these first means onSaveInstanceState no longer saves the pending item and the
        // progress dialog's cancel no longer cancels a task that has already finished.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // so both are never open together.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL shows the shuffle icon in the inactive color, SHUFFLE
     * keeps the current drawable in the active color, and any other mode also falls back to the
     * icon in the inactive color. Does nothing when the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.PlayMode type) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (type) {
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
     * Applies a play mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" for getShuffleMode, and shows the
     * message when one is given.
     */
    private void applyShuffleMode(Playlist.PlayMode type, String toastMessage) {
        boolean copiedOrder = false;
        Playlist servicePlaylist;
        // Switching to SHUFFLE draws a new order for the activity's playlist; switching back keeps
        // the order but stops using it.
        if (playlist != null) {
            playlist.playMode = type;
            if (type == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be a different object, so its mode is set separately.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = type;
            if (type == Playlist.PlayMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copying the activity's order makes the service play the same sequence the
                    // list shows. Example: 12 entries in shuffleOrder and 12 service items copies;
                    // 15 service items reshuffles the service's own list instead.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(type);
        // The stored name is read back with valueOf, so it must stay a PlayMode constant name.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so they change the mode without a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the repeat button: ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat icon,
     * both in the active color; OFF and any other mode show the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode type) {
        int color;
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (type) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, updates the indicator, and
     * stores the name under "REPEAT_MODE" for getRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode type, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }
        if (playlist != null) {
            playlist.repeatMode = type;
        }
        updateRepeatIndicator(type);
        // Same preference file as the shuffle mode, so both survive restarts and are applied to
        // any newly built playlist.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener and are told apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButtonClick);
        builder.setNegativeButton(android.R.string.cancel, onButtonClick);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when asked for and the
     * service holds this playlist, so a playing service with another playlist leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean pauseMode = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is treated as matching, so it returns false; any other URI not equal to lastFailedUrl
     * returns true.
     */
    private boolean differsFromLastFailedUrl(String urlString) {
        return urlString != null && !urlString.equals(lastFailedUrl);
    }

    /**
     * Final step before a sound is set: makes sure external storage can be written. Type is 1, 2
     * or 3 (ringtone, notification, alarm); the pending fields keep type and track while a
     * permission prompt is open.
     */
    private void ensureStorageThenSetSound(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        // Without the permission the method returns early, and onRequestPermissionsResult finishes
        // the job using the request code, which is the type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a confirm dialog comes first; OK asks for the
            // permission, and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio476908.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // Request code equals the sound type, so 1, 2 or 3 come back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        // Types map to setTrackAsSound codes 1, 2 and 4; type 3 (alarm) becomes 4, the code
        // getSoundTypeName expects for alarms.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(index, 1);
                break;
            case 2:
                setTrackAsSound(index, 2);
                break;
            case 3:
                setTrackAsSound(index, 4);
                break;
            default:
                break;
        }
        // The permission is already granted here, so nothing stays pending.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. If the
     * service plays a different playlist it is left untouched; if it holds none it simply takes
     * the new one.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkMainThread();
                // The activity's playlist counts as the service's when it is the same object or
                // when every listed field is equal; only then is the current index kept as it is.
                boolean samePlaylist = playlist == currentPlaylist || (playlist instanceof Playlist
                        && ObjectUtils.areEqual(currentPlaylist.ownerClassName, playlist.ownerClassName)
                        && ObjectUtils.areEqual(currentPlaylist.playlistId, playlist.playlistId)
                        && ObjectUtils.areEqual(currentPlaylist.name, playlist.name)
                        && ObjectUtils.areEqual(currentPlaylist.folder, playlist.folder)
                        && ObjectUtils.areEqual(currentPlaylist.playMode, playlist.playMode)
                        && ObjectUtils.areEqual(currentPlaylist.source, playlist.source)
                        && ObjectUtils.areEqual(currentPlaylist.repeatMode, playlist.repeatMode)
                        && ObjectUtils.areEqual(currentPlaylist.lastModified, playlist.lastModified)
                        && ObjectUtils.areEqual(currentPlaylist.items, playlist.items)
                        && ObjectUtils.areEqual(currentPlaylist.shuffleOrder, playlist.shuffleOrder));
                // Otherwise the new playlist is used only if the service's playlist is the same
                // playlist by isSamePlaylist, and its current index is rebuilt from the playing
                // track.
                if (!samePlaylist) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service's index is kept when it is valid and points at the item the
                        // service actually plays; otherwise the playing item is looked up in the
                        // new list.
                        int selectedPosition = currentPlaylist.getCurrentIndex();
                        if (selectedPosition == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(selectedPosition),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            selectedPosition = -1;
                            if (item != null) {
                                // Find the playing item in the new playlist, first by identity, then by URI.
                                if (newPlaylist.items != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (item.equals(newPlaylist.items.get(index))) {
                                            selectedPosition = index;
                                            break;
                                        }
                                    }
                                }
                                // Equality is tried first, then a case-insensitive URI match.
                                // Example: the service plays "b.mp3" at index 1 and the new list
                                // has it at index 3, so index 3 becomes current.
                                if (selectedPosition == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (int index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                selectedPosition = index;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A position still at -1 leaves the new playlist's current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(selectedPosition)) {
                            newPlaylist.setCurrentIndex(selectedPosition);
                        }
                    } else {
                        // The service is playing another playlist, so it is not given this one.
                        return;
                    }
                }
                // The new playlist takes the service's player state so its view of playback
                // matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            // The retry counter is reset because this is a new playlist for the service.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with an empty text and reused
     * for every message.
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
     * Derives active and inactive tints and applies them to the controls. -1 means take the active
     * color from the toolbar theme attribute; any other value is used as given.
     */
    private void applyThemeColors(int toolbarForegroundColor) {
        int toolbarId;
        // When the theme has no toolbar_theme attribute the active color keeps its previous value.
        if (toolbarForegroundColor == -1) {
            toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarId));
            }
        } else {
            activeColor = toolbarForegroundColor;
        }
        // Inactive starts equal to active and is replaced only when a toolbar theme exists.
        inactiveColor = activeColor;
        toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator later
        // tint them by mode once the service connects.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Asks the user to let the app change system settings, which setting a sound needs. OK opens
     * the system screen for this package with request code 50; onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type and track stay set while the settings screen is
                                // open, so onActivityResult can resume the same request.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Solleren.NehaKakkarJukebox"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at position through the service, binding first when the service is not
     * bound.
     */
    private void playTrack(int position) {
        // The activity's playlist records the choice even when the service is missing, so the list
        // still marks the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The track is looked up in the adapter's playlist; a position outside it gives no item
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null && adapter.playlist != null) {
            trackItem = adapter.playlist.getItem(position);
        }
        // The service takes this playlist first, so TRACK_INDEX refers to these items.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service instance, and the intent names that service's
            // class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again instead of keeping the old title.
            trackTitleView = null;
            // After a disconnect audioService can still be set while serviceBound is false; the
            // bind then reconnects and onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Starts SetRingtoneService for a track after checks that each show a long toast on failure:
     * external storage mounted, a playlist, a valid item, not a live stream, and telephony for
     * ringtones. ringtoneType must be 1, 2 or 4, since the failure toasts pass it to
     * getSoundTypeName.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // "mounted" is the read-write storage state; read-only storage fails this check.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no file to use as a sound.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the type; its outcome
                    // returns as the RINGTONE_SET or ERROR broadcast handled by
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps setTrackAsSound codes 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the no_track
     * comparisons work even without a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. The builder
     * sets the id, modes and owner without tracks; it is handed over through the static
     * setLoadedPlaylist, and the track arrays go in the intent.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio476908_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistCreator = new Playlist.PlaylistBuilder(this);
        playlistCreator.id = "Audio476908/playlist_889338_762574_476908";
        playlistCreator.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistCreator.playMode = getShuffleMode();
        playlistCreator.repeatMode = getRepeatMode();
        playlistCreator.ownerClassName = Audio476908.this.getClass().getName();
        // Must happen before startService, since the manager reads the loaded playlist while
        // handling EXPAND.
        Audio476908_PlaylistManager.setLoadedPlaylist(playlistCreator.build());
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476908_track_files);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476908_track_titles);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio476908_track_descriptions);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio476908_track_types);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.FILENAME", "Audio476908_playlist.json");
        // With this flag the manager also writes the expanded playlist to the JSON file.
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when the PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, restores the scroll position, and runs a pending auto-play.
     * Does nothing without a RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
        } else {
            // The first call creates the adapter; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Activity-private preferences, separate from getAppPreferences; savePosition writes
            // "listIndex" here.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int savedIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Auto-play waits while the playlist or the service is missing; the service connection
            // callback handles it then.
            if (!(playlist == null || audioService == null)) {
                if (autoPlayTrack >= 0) {
                    // A track is started only if the service is stopped, or paused on a different
                    // playlist; a paused track of this same playlist is left paused.
                    boolean startNewTrack = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && startNewTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed even when no track was started, so it runs at most
                    // once.
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) return;
                else {
                    boolean startNewTrack = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && startNewTrack)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared, named preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Solleren.NehaKakkarJukebox.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf requires the stored text
     * to be a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks are used only when no preferences object is
        // returned.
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
     * Same lookup as getRepeatMode for the play mode, with SEQUENTIAL as default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible list row, plus the playlist's player state and current index,
     * in the activity's preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list; 0 is stored
            // instead.
            int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listViewIndex == -1) {
                listViewIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listViewIndex);
                    if (playlist != null) {
                        // playerState is dereferenced without a null check.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running flag keeps repeated calls from posting a second blink chain; the first tick
     * comes after one interval.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            PeriodicTicker blinker = timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it plays, is paused or is
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings is checked at run time only on API 23 and later; earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The device counts as having no telephony only when a TelephonyManager is present and reports
     * phone type PHONE_TYPE_NONE. A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager keeps the default of true.
        if (!(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Shows the progress view in the refresh action when the menu item exists; otherwise remembers
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startSpinnerWhenReady = false;
            return;
        }
        startSpinnerWhenReady = true;
    }

    /**
     * Always clears the remembered request, even when there is no menu item.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startSpinnerWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title, list and buttons in line with the service. Without the
     * service, or with the service on another playlist, everything is reset to "no track".
     */
    private void updatePlaybackUi() {
        int position;
        // Fetched on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        String timeText;
        if (seekBar == null) {
            return;
        }
        // The reset path also stops blinking and redraws the list so no row stays marked as
        // playing.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        // From here on the service holds this playlist.
        seekBar.setEnabled(true);
        // Duration and position are only asked for once the service reports it is prepared; before
        // that the bar just shows 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was not cached yet, no status was set, or
            // it shows "no track", so an error message set by AudioServiceReceiver stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            } else {
                timeText = "0:00";
            }
            setTotalTimeText(timeText);
            // Starts the once-a-second ticker while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener on every call; only user drags seek, and only when the service plays this
        // playlist, though the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Play and pause buttons follow the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist and asks it
     * to write the JSON file; success is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.action.SAVE", null, this, Audio476908_PlaylistManager.class);
        intent.putExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.FILENAME", "Audio476908_playlist.json");
        Audio476908_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and makes the time visible again, so it is not left hidden mid-blink. Does
     * nothing while the time view has not been looked up.
     */
    private void stopTimeBlink() {
        if (!(timeBlinker == null || currentTimeView == null)) {
            PeriodicTicker blinker = timeBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter when a row is picked.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
        } else {
            playTrack(position);
            getAnalyticsEvent();
            getString(R.string.Audio476908_activity_title);
        }
    }

    /**
     * Theme hook: a color of -1 leaves the controls' background as it is, and the foreground color
     * goes on to applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected final void onThemeColorsChanged(int color, int toolbarForegroundColor) {
        if (color != -1) {
            layoutColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id the track
     * position, which onContextItemSelected reads back. Invalid positions get no items.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                // The info entry (group 6) is added only when the item exists.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the switch and telephony; notification, alarm and share depend
            // only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Class names of the app's activities, the same array onCreate searches for activityIndex.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio476908_activity_title);
    }

    /**
     * The decision is computed once per process through the static adState and reused by every
     * instance.
     */
    @Override
    protected final boolean shouldShowAds() {
        AndromoActivity.ActivityAdState state = Audio476908.adState;
        if (!state.initialized) {
            state.showAds = !"none".equals("none") || ActivityUtils.getAdConfig(this) != null;
            state.initialized = true;
        }
        return state.showAds;
    }

    @Override
    protected final void applyLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdSetup() {
        super.onAdSetup();
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the permission now granted, the pending request continues with the storage
                // check, but only if both type and track are still set.
                if (!(pendingPermissionType == -1 || pendingPermissionTrack == -1)) {
                    ensureStorageThenSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Denied: the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need the service; previous and next
     * fall back to moving the activity's own playlist when the service holds another one.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();
            // The service takes this playlist and is told to play its current index, or index 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio476908_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service even when it is playing another playlist.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service moves when it holds this playlist; otherwise only the list's
                // selected track moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the activity's playlist pointer changes here.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, showing which mode is now on.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in a track's context menu: the group id selects the action and the
     * item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isCurrentTrack = false;
        Intent intent;
        AudioItem selectedItem;

        int id = menuItem.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a sound. Write-settings permission is checked first, then
                // storage inside ensureStorageThenSetSound; the item counts as handled even when
                // its switch is off.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSetSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSetSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSetSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                // Share builds a send intent with the listening text, falling back to the activity
                // title when the text is empty; errors show a toast and no chooser.
                case 4:
                    intent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String shareText = buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Track info: the item is parked in pendingItem and the progress dialog opened;
                // onPrepareDialog for that dialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download, then play when done: a play PendingIntent is prepared and handed to
                // the cache service, which fires it after the download. Only downloadable items
                // that are not live streams qualify.
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.trackType.isLiveStream()) {
                            // Two separate codes from RequestCodes.next keep the play and load
                            // PendingIntents apart, since the request code is part of a
                            // PendingIntent's identity.
                            int playRequestCode = RequestCodes.next();
                            Playlist tempPlaylist = playlist;
                            String trackTitle = selectedItem.title;

                            // Besides the index and player type, the play intent names the
                            // playlist id, the manager's action prefix and a PendingIntent that
                            // reloads the playlist file, so the service can find the track again.
                            Intent playIntent = new Intent("com.Solleren.NehaKakkarJukebox.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYER_TYPE", 0);
                            if (tempPlaylist != null) {
                                playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYLIST_ID", tempPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio476908_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio476908_PlaylistManager.createLoadIntent(this, "Audio476908_playlist.json");
                            PendingIntent requestPlaylistLoadPendingIntent =
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYLIST_LOAD_INTENT", requestPlaylistLoadPendingIntent);
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with the same request in a DOWNLOAD
                                // intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Solleren.NehaKakkarJukebox.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            // Reached only when the play PendingIntent could not be created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Download only, with the same eligibility rule as the download-and-play entry and
                // no autoplay.
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.Solleren.NehaKakkarJukebox.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancel a download; needs both a playlist and a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            AudioCacheService service = cacheService;
                            String uri = selectedItem.uri;
                            // The cache map holds the item's state, and only queued or running
                            // downloads get a cancel request.
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemState state = service.cacheMap.getState(uri);
                                // Only queued or running downloads can be cancelled.
                                if (state == CacheItem.CacheItemState.QUEUED
                                        || state == CacheItem.CacheItemState.DOWNLOADING) {
                                    // FileDownloader is told which URI to cancel, with the current
                                    // time and the cache file the entry belongs to.
                                    intent = new Intent("com.Solleren.NehaKakkarJukebox.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FROM_URI", uri);
                                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFile);
                                    service.startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                case 14:
                // Both groups play the chosen track.
                case 15:
                    playTrack(id);
                    break;
                // Pause, stop and reset act only when the chosen track is the current one of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Reset progress: the current track also seeks to 0; for any track the cache
                // service's stored progress becomes 0 and the list redraws. Example: resetting a
                // non-current track with the cache unbound changes nothing.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(id);
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    return true;
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.Solleren.NehaKakkarJukebox.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached after a break, from the download-and-play and play entries.
            getAnalyticsEvent();
            getString(R.string.Audio476908_activity_title);

            return true;
        } else {
            //menuItem has no id.
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: toolbar, control bar, list, restored state, then the playlist either from
     * resource arrays or through the manager, and finally volume, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo;
        ActionBar actionBar;
        ViewStub musicControlView;
        Playlist.PlaylistBuilder playlistCreator;
        Intent intent;
        Resources resources;

        // The base class must run first so the content view exists for every findViewById below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio476908_activity_title);
        }
        // The controls come from a ViewStub inflated with music_controls; with NO_ID the inflated
        // view keeps the id from that layout. A failed inflate hides the stub.
        musicControlView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.music_controls);
            musicControlView.setInflatedId(View.NO_ID);
            if (musicControlView.inflate() == null) {
                musicControlView.setVisibility(View.GONE);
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
        // The RecyclerView is assumed present; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Example: an array entry Audio476908 matches when this class's name equals the package
        // name, a dot and that entry, and its index is stored.
        if (activityIndex == -1) {
            activityIndex = -1;
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packageClassNamePrefix = getPackageName() + ".";
            int numClasses = activityClasses.length;
            int i = 0;
            while (true) {
                if (i >= numClasses) {
                    break;
                }
                if (myClassName.equals(packageClassNamePrefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
                i++;
            }
        }
        // Restores what onSaveInstanceState wrote; a parked pendingItem also counts as showing
        // info, since its lookup must be redone.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // The parcelable key is written only when an item was pending, so null here means
            // none.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startSpinnerWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }
        // Only AutoPlayTrack is kept from the launch intent; -1 means no auto-play.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy, its broadcast will deliver the playlist; otherwise the
        // playlist is loaded or built now.
        if (!Audio476908_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 86400000 ms (24 hours) normally and 0 when a track info dialog is
                // being restored.
                loadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built directly from the four track resource arrays
                // with the stored modes and shown at once.
                playlistCreator = new Playlist.PlaylistBuilder(this);
                playlistCreator.id = "Audio476908/playlist_889338_762574_476908";
                playlistCreator.sourceKind = Playlist.PlaylistBuilder.BuilderSourceKind.RESOURCE_ARRAYS;
                resources = getResources();
                playlistCreator.setTracks(resources.getStringArray(R.array.Audio476908_track_files), resources.getStringArray(R.array.Audio476908_track_titles), resources.getStringArray(R.array.Audio476908_track_descriptions), resources.getStringArray(R.array
                        .Audio476908_track_types));
                playlistCreator.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistCreator.playMode = getShuffleMode();
                playlistCreator.repeatMode = getRepeatMode();
                playlistCreator.ownerClassName = Audio476908.this.getClass().getName();
                playlist = playlistCreator.build();
                // Also covers auto-play when the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags come from the playlist; after a restart they were
            // restored from the saved state above.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            // A running expansion shows the spinner until PLAYLIST_EXPANDED arrives.
            if (Audio476908_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in autoPlayDisplayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            autoPlayDisplayRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; dialog 3 is the progress dialog shown while info is
     * fetched. Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a restart does not
                                // reshow the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress; cancelling it stops the running lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; then the parked item is dropped and
                        // the dialog removed so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an action. The refresh item is kept only when
        // refreshNeeded, and its reference is held for the spinner.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item can
            // hold it.
            if (startSpinnerWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu, and its result becomes this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that set handled to false also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track that the service plays or holds paused from this playlist.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()
                        && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The list position is saved first so refreshPlaylistView scrolls back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio476908_activity_title);
                break;
            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one the base class gets the item.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text and the current item's shareable URI;
            // else the activity's current item; else the activity title.
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the text, skipping empty text and "no track".
                if (!(audioService == null || !audioService.isPrepared())) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (!(currentTrackTitle == null || currentTrackTitle.length() <= 0 || currentTrackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    // Without a prepared service, the activity's current item is described by
                    // buildListeningText.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // An empty text falls back to the activity title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            // Both shuffle choices apply the mode without a toast and still pass the item to the
            // base class.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Example: for shuffle_mode_on handled is false, so the result is whatever
        // super.onOptionsItemSelected returns.
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and starts the info lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length()
                            > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row (artist, album, year, stream stats, description) hides its heading,
                // divider and text when its value is null or empty, and shows them with the text
                // otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream stats row is filled only for items that had ShoutcastStats other than
                // the empty instance.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The saved scroll offset is reapplied only when the description row is shown.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                    }
                }
            }
            return;
        }
        // Every showing of dialog 3 starts a new lookup for pendingItem.
        if (dialogId == 3) {
            AudioItem itemToShow = pendingItem;
            if (itemToShow != null) {
                // Live streams query the stream URL with UrlInfoTask, whose listener shows the
                // result.
                if (itemToShow.trackType.isLiveStream()) {
                    // A URI equal to lastFailedUrl is not fetched again; the dialog opens at once
                    // with empty stats.
                    if (differsFromLastFailedUrl(itemToShow.uri)) {
                        pendingItem = itemToShow;
                        StreamInfoListener streamInfoListener = new StreamInfoListener(this, itemToShow);
                        UrlInfoTask urlInfoTask = new UrlInfoTask(streamInfoListener);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{itemToShow.uri});
                        return;
                    }
                    showTrackInfoDialog(itemToShow, ShoutcastStats.empty());
                    return;
                }
                pendingItem = itemToShow;

                // Local tracks are read either from the app's assets or from the file or URL given
                // by the URI.
                FileInfoListener fileInfoListener = new FileInfoListener(this, itemToShow);

                // Asset tracks are opened through AssetManager.openFd, relative to the playlist
                // folder.
                if (itemToShow.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = itemToShow.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "songs" and URI "a.mp3" give "songs/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup is dropped and
                        // ShowItemInfoRunnable is posted for the item instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowItemInfoRunnable(this, itemToShow));
                            return;
                        }
                        return;
                    }
                }
                // Any other item is read by FileInfoTask from its URI.
                FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                infoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { itemToShow.uri });
                return;
            }
            // With no pending item, RemoveProgressDialogRunnable is posted instead.
            if (handler != null) {
                handler.post(new RemoveProgressDialogRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem shuffleTypeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id
                        .shuffle_mode_on);
                if (shuffleTypeItem != null) {
                    shuffleTypeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any mode other than ONE_TRACK or ALL_TRACKS check repeat_mode_off.
                int repeatModeId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatTypeItem = repeatSubMenu.findItem(repeatModeId);

                if (repeatTypeItem != null) {
                    repeatTypeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage permission request started in ensureStorageThenSetSound; the request
     * code is the sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant sets the sound; a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 2);
                }
                break;
            // Type 3 (alarm) maps to setTrackAsSound code 4.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including results for other request
        // codes.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists.
            AdManager.refresh();
            // EXPANDED leads to a new expansion; SAVED leads to loading the file with a 24-hour
            // max age; any other status leaves things as they are.
            PlaylistStatus status = Audio476908_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, including the title text and the spinner and refresh
     * flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise the last
        // value stays in the field and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollArea = trackInfoView.findViewById(R.id.scrollview);
            if (scrollArea != null) {
                trackInfoScrollY = scrollArea.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startSpinnerWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds both services, registers the receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binding uses a START intent with player type 0, and only when no bind is done or in
        // progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.Solleren.NehaKakkarJukebox.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start that has no cache binding.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts: state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Solleren.NehaKakkarJukebox.broadcast.STATE_CHANGED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.broadcast.POSITION_CHANGED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.broadcast.TRACK_CHANGED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.Solleren.NehaKakkarJukebox.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // A fresh bind has not connected yet, so this shows the state from any service reference
        // kept from an earlier start; onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist when needed, cancels the sync, unbinds, unregisters
     * receivers and clears cached views and animations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio476908_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads the cache service, so it is cancelled before the unbind below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is requested but not connected yet, or whose service disconnected, is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart requested this bind unless it was bound, so it is released connected or not.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        // Also drops a remembered spinner request.
        stopRefreshSpinner();
        // Binding again on the next start blinks the time again while the track is paused.
        stopTimeBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService registered in
     * onStart; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Solleren.NehaKakkarJukebox.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: load and expand results replace the activity's
     * playlist, a missing file triggers an expansion, and errors stop the spinner for failed
     * expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist replaces the current one, takes the stored modes, is handed to the
            // service when allowed, shown, saved back and reflected in the controls.
            if ("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service takes the new playlist
                // only if it holds none or holds the same playlist as the old one.
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist
                        (playlist));

                // Read before the swap; the stored modes win over the ones in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476908_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // A null result leaves everything as it was.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // applyLoadedPlaylist moves the service's current index into the new playlist
                    // before the service is given it.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager, now with the stored modes.
                    savePlaylist();

                    // Handing the service the playlist here covers the case where
                    // applyLoadedPlaylist returned early because the service had no equal
                    // playlist.
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
                            AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving, since the expansion
                // already saved it, and without refreshing the controls.
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476908_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped whether or not a playlist arrived.
                stopRefreshSpinner();
            } else if ("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf, so it must be a PlaylistStatus
                // constant name.
                String loaderStatus = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.STATUS");
                if (loaderStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(loaderStatus);
                    switch (status) {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        // Only a failed expansion affects the screen: its spinner stops.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Everything is ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String stateName;
            final String action = intent.getAction();

            // This also drops broadcasts while audioService is null.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // State changes update buttons, blinking and seek bar, then redraw the list so row
            // markers follow the state.
            if ("com.Solleren.NehaKakkarJukebox.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.STATE");

                intent.getIntExtra("com.Solleren.NehaKakkarJukebox.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant.
                AudioService.State playerState = AudioService.State.valueOf(stateName);
                switch (playerState) {
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Preparing shows the new title and the pause button and resets the time to
                    // "0:00".
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which also restarts the progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    // Stopped resets the bar and time and blanks the title, unless it already
                    // reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Runs for every state, including states the switch does not name.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                // Position updates are applied only while a seek bar is cached.
                if ("com.Solleren.NehaKakkarJukebox.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Solleren.NehaKakkarJukebox.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        return;
                    }
                } else {
                    // Empty now-playing text shows "no track". While the service is stopped, a
                    // non-empty text becomes empty unless the title currently reads "no track".
                    if ("com.Solleren.NehaKakkarJukebox.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.NOW_PLAYING_TEXT");

                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText
                                != null) {
                            // Example: stopped service, statusText "Song", new text "Song 2" makes
                            // the title blank.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }

                        setTrackTitle(nowPlaying);
                        return;
                    } else {
                        if ("com.Solleren.NehaKakkarJukebox.broadcast.TRACK_CHANGED".equals(action)) {

                        } else if ("com.Solleren.NehaKakkarJukebox.broadcast.ERROR".equals(action)) {
                            // Error messages replace the title; a missing message leaves it
                            // unchanged.
                            String message = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread, then redraws
     * the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Reads the activity's playlist and services from the background thread, checking
         * isCancelled between tracks so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean trackUpdated = false;
            if (playlist != null && cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, since cached files only need to be
                // readable.
                boolean mounted = "mounted".equals(externalStorageState) || "mounted_ro".equals
                        (externalStorageState);
                // Decides whether queued downloads are restarted below.
                boolean canDownload = PrefsUtils.canDownload();
                if (audioService != null) {
                    trackUpdated = false;
                    // Only when the service holds this playlist does its current item get a
                    // playback state.
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist active, an empty item stands in, and activePlaylist
                    // being false keeps the current-item branch off.
                    AudioItem lastPlayingItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.createEmpty();
                    int numTracks = playlist.size();
                    // Visits every track up to the playlist size, stopping early when cancelled.
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean isLastPlayingItem = false;
                            // Tracks are matched by normalized URI ignoring case; a null URI on
                            // either side never matches.
                            if (!(lastPlayingItem == null || item.uri == null || lastPlayingItem.uri == null)) {
                                isLastPlayingItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri
                                        (lastPlayingItem.uri));
                            }
                            // Only items the cache already tracks are checked.
                            if (cacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = cacheService.getItem(streamUrl);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unmounted, is unpinned.
                                if (cacheItem.downloaded) {
                                    if (!(mounted && cacheService != null && cacheItem.filename != null && cacheItem.filename
                                            .length() > 0
                                            && new File(cacheService.getFilePath(streamUrl)).exists())) {
                                        cacheService.setItemPinned(streamUrl, false);
                                        trackUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the downloaded flag is
                                    // pinned when its file exists, or reset to NONE when it does
                                    // not; either way the list changes.
                                    if (mounted && cacheService != null && cacheItem.filename != null && cacheItem.filename
                                            .length() > 0
                                            && new File(cacheService.getFilePath(streamUrl)).exists()) {
                                        cacheService.setItemPinned(streamUrl, true);
                                    } else {
                                        cacheService.setItemState(streamUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    trackUpdated = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above.
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued entries restart their download when downloads are allowed
                                // and the item qualifies.
                                if (canDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) && (!activePlaylist || !isLastPlayingItem)) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is changed to STOPPED.
                                    cacheService.setItemState(streamUrl, CacheItem.CacheItemState.STOPPED);
                                    trackUpdated = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused.
                            if (activePlaylist && isLastPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(streamUrl, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        cacheService.setItemState(streamUrl, CacheItem.CacheItemState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(streamUrl, CacheItem.CacheItemState.PAUSED);
                                } else {
                                    // Any other service state leaves the entry as it is and does
                                    // not count as a change.
                                    continue;
                                }
                                trackUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run, and playback states are left
                    // alone.
                    trackUpdated = false;
                    int numTracks = playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String streamUrl = item.uri;
                            if (cacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = cacheService.getItem(streamUrl);
                                if (cacheItem.downloaded) {
                                    if (!(mounted && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getFilePath
                                            (streamUrl)).exists())) {
                                        cacheService.setItemPinned(streamUrl, false);
                                        trackUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (mounted && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getFilePath
                                            (streamUrl)).exists()) {
                                        cacheService.setItemPinned(streamUrl, true);
                                    } else {
                                        cacheService.setItemState(streamUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    trackUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Boxed so onPostExecute can cast the result to Boolean.
            return new Boolean(trackUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag = (Boolean) result;
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && changedFlag.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
