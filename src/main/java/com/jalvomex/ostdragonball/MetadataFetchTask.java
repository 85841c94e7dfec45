package com.jalvomex.ostdragonball;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or of a remote track given by its address.
 */
public class MetadataFetchTask extends TrackInfoTask<String, AudioItem> {

    /** Receives the tags found, or null when the track has none or cannot be read. */
    public interface Callback {
        void onMetadataLoaded(AudioItem metadata);
    }

    private final Callback callback;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    AudioItem load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https addresses use the setDataSource form that takes request headers,
            // and no headers are sent here.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return readTags(retriever, uri);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    void deliver(AudioItem metadata) {
        callback.onMetadataLoaded(metadata);
    }

    /** The title, artist, album and year tags as an item, or null when none is set. */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // An item is built when at least one of the four tags exists, so a track that has only a
        // year still produces one.
        if ((title == null) && (artist == null) && (album == null) && (year == null)) {
            return null;
        }
        // The address becomes the item's uri, and its description and type stay null.
        AudioItem tags = new AudioItem(uri, title, null, null);
        tags.artist = artist;
        tags.album = album;
        tags.year = year;
        return tags;
    }

    /**
     * release declares IOException, so a failure here is only logged; this keeps load's finally
     * block from throwing.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
