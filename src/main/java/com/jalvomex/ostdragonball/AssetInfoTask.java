/*
 * Reads a bundled track's tags on a TrackInfoTask. load reads them through
 * MetadataFetchTask.readTags, and deliver passes the result, or null on failure, to the callback.
 */
package com.jalvomex.ostdragonball;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset. The asset is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final MetadataFetchTask.Callback callback;

    public AssetInfoTask(MetadataFetchTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    AudioItem load(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside the shared package file
            // descriptor.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return MetadataFetchTask.readTags(retriever, null);
        }
        catch (RuntimeException e) {
            // Any runtime failure while opening the source or reading its tags becomes a null
            // result, not a thrown exception.
            return null;
        }
        finally {
            MetadataFetchTask.release(retriever);
            try {
                asset.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(AudioItem metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
