package com.Solleren.NehaKakkarJukebox;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * The playback mode stored under "playback_mode" in the default preferences, STREAM when none
     * is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
