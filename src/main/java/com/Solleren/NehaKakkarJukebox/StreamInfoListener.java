package com.Solleren.NehaKakkarJukebox;

/**
 * Told how a live stream's stats lookup ended: shows the track info dialog with the stats, or
 * with none and the URL remembered as failed, so it is not fetched again.
 */
class StreamInfoListener implements LoadTask.Listener<ShoutcastStats> {
    private final Audio476908 activity;
    private final AudioItem item;

    StreamInfoListener(Audio476908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastStats stats) {
        activity.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onFailed() {
        activity.lastFailedUrl = item.uri;
        activity.showTrackInfoDialog(item, ShoutcastStats.empty());
    }
}
