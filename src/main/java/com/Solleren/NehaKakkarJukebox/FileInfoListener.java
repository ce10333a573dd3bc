package com.Solleren.NehaKakkarJukebox;

/**
 * Told how a file's or an asset's metadata lookup ended: fills the track info fields from the
 * tags that were read (or from the item alone when none could be) and shows the dialog.
 */
class FileInfoListener implements LoadTask.Listener<FileInfoTask.TrackMetadata> {
    private final Audio476908 activity;
    private final AudioItem item;

    FileInfoListener(Audio476908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(FileInfoTask.TrackMetadata metadata) {
        show(metadata);
    }

    @Override
    public final void onFailed() {
        show(null);
    }

    private void show(final FileInfoTask.TrackMetadata metadata) {
        // Cleared first so onSaveInstanceState no longer saves a request that has finished.
        activity.infoTask = null;
        activity.pendingItem = null;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    // fillTrackInfo clears artist, album and year; the tags fill them after.
                    activity.fillTrackInfo(item, ShoutcastStats.empty());
                    if (metadata != null) {
                        // The file's own title wins over the playlist's when it has one.
                        if (metadata.title.length() > 0) {
                            activity.trackInfoTitle = metadata.title;
                        }
                        activity.trackInfoArtist = metadata.artist;
                        activity.trackInfoAlbum = metadata.album;
                        activity.trackInfoYear = metadata.year;
                    }
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }
    }
}
