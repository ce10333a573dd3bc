package com.Solleren.NehaKakkarJukebox;

/**
 * Posted when a bundled track's asset cannot be opened: shows the track info dialog with what the
 * playlist item itself holds.
 */
class ShowItemInfoRunnable implements Runnable {
    private final Audio476908 activity;
    private final AudioItem item;

    ShowItemInfoRunnable(Audio476908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.showTrackInfoDialog(item, ShoutcastStats.empty());
    }
}
