package com.Solleren.NehaKakkarJukebox;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's title, artist, album and year from its asset descriptor, which it
 * closes when done.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, FileInfoTask.TrackMetadata> {
    public AssetInfoTask(LoadTask.Listener<FileInfoTask.TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected FileInfoTask.TrackMetadata load(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return FileInfoTask.readMetadata(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
