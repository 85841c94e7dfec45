/*
 * Holds a screen's tracks together with the play position and modes. next and previous move
 * through them, translating between row indexes and positions in a shuffled order when shuffle
 * mode is on. The equality checks build a text signature of the tracks once per playlist and cache
 * it in a shared weak map until sync clears it. toJson and fromJson carry every field, the
 * shuffled order and the tracks. PlaylistLoader stores that JSON in a private file and reads it
 * back, and PlaylistExpander builds new playlists from a screen's resource arrays, fetching m3u
 * and pls files when asked.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's track list with its current track, its shuffle and repeat modes and the player state
 * kept with it. Indexes are row indexes in the order of the screen's arrays; in SHUFFLE mode next
 * and previous walk a shuffled order of those rows instead.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist is kept up to date: its expandable entries are fetched again when stale. */
    public enum ExpandMode { AUTOMATIC }

    /** Why next is called: the user asked for it, or the current track ended (ONE_TRACK repeats it). */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Content signatures for matches, kept until sync. */
    private static final Map<Playlist, String> contents = new WeakHashMap<Playlist, String>();

    private static final Random random = new Random();

    public String id;
    public String name;
    /** The assets' sub-folder, null or empty for the assets' root. */
    public String folder;
    public String baseUri;
    public String defaultTitle;
    public String defaultDescription;
    public String defaultTrackType;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The list passed in is kept as given, not copied, and no method here changes it; the cached
     * content signature depends on that.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex accepts any value, so readers go through isValidIndex or getItem before
     * using this field.
     */
    private int currentIndex = -1;
    /** The shuffled play order (row indexes), made by shuffle. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Drops the content signatures, so the next matches compares playlists as they are now. */
    public static void sync() {
        // Locks on the map itself, as contents() does, because a WeakHashMap is not thread-safe.
        synchronized (contents) {
            contents.clear();
        }
    }

    /** True when the screen's arrays hold an entry that is a playlist file to fetch (m3u, pls). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // The loop runs over files, so the types array must be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]).isExpandable()) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a row, null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item == null ? null : item.uri);
    }

    /** The current row, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first row holding the same track, -1 for none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameTrack decides the match, so when two rows hold the same track only the first
            // is found.
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    /** The first row with this address, -1 for none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null address matches nothing, not even a row whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that ended is played again under
     * ONE_TRACK; past the last track ALL_TRACKS (and ONE_TRACK when asked by the user) starts
     * over, OFF stays put and returns false.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never moves. Otherwise next takes the position after the current one and
        // wraps to 0 past the end unless repeat is OFF. With no current track, positionOf gives
        // -1, so position 0 is chosen. Example in SEQUENTIAL mode with 3 rows and current row 2:
        // position 3 is past the end, so ALL_TRACKS goes to row 0, while OFF returns false and
        // keeps row 2.
        if (items.isEmpty()) return false;
        // A MANUAL next under ONE_TRACK moves on and wraps like ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex))
            return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = rowAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first one only repeat wraps around. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // With no current track, the move starts from position 0, not -1, so it lands on the first
        // track of the play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) return false;
            // Either repeat mode wraps to the last position; for example, position -1 in 4 rows
            // becomes 3.
            position = items.size() - 1;
        }
        currentIndex = rowAt(position);
        return true;
    }

    /** Makes a new shuffled order that starts with the current track. */
    public void shuffle() {
        // Shuffles all rows, then moves the current row to the front, so next continues into a
        // random order, and previous from the current track wraps only under repeat.
        final List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) rows.add(i);
        Collections.shuffle(rows, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove delete this value rather than the element at that
            // index.
            rows.remove(Integer.valueOf(currentIndex));
            rows.add(0, currentIndex);
        }
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = rows.get(i);
    }

    private int positionOf(int row) {
        // In SEQUENTIAL mode a position equals its row; a row of -1 passes through unchanged, and
        // next turns it into position 0.
        if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(row)) return row;
        // The order is rebuilt on demand when it is missing or its length no longer matches the
        // list.
        if (order == null || order.length != items.size()) shuffle();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row) return i;
        }
        // Returns -1 only when the row is missing from the order.
        return -1;
    }

    private int rowAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        if (order == null || order.length != items.size()) shuffle();
        // position must lie between 0 and size minus 1; next and previous bring it into that range
        // before calling.
        return order[position];
    }

    /** The same playlist (same id), whatever its content; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are null match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same playlist with the same tracks in the same rows, on the same current row. */
    public boolean matches(Object other) {
        // The signatures are cached until sync, so matches compares each playlist's content as it
        // was when its signature was first built.
        return (other instanceof Playlist) && hasSameTracks((Playlist) other) && currentIndex == ((Playlist) other).currentIndex;
    }

    /** This very list, or one with the same tracks and the same shuffled order. */
    public boolean isIdenticalTo(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two unshuffled playlists with the same
        // tracks are identical; the modes and the current row are not compared.
        return other == this || (hasSameTracks(other) && Arrays.equals(order, other.order));
    }

    private boolean hasSameTracks(Playlist other) {
        return isSamePlaylist(other) && contents().equals(other.contents());
    }

    private String contents() {
        // Synchronized so that building and caching a signature is a single step when several
        // callers run at once.
        synchronized (contents) {
            String signature = contents.get(this);
            if (signature == null) {
                final StringBuilder text = new StringBuilder();
                // Each item adds four fields, each ending in a newline, and a null field is
                // written as "null"; two lists differ as soon as any uri, title, description or
                // source differs.
                for (AudioItem item : items)
                    text.append(item.uri).append('\n').append(item.title).append('\n')
                            .append(item.description).append('\n').append(item.source).append('\n');
                signature = text.toString();
                // The map's weak keys let a discarded playlist lose its signature without sync.
                contents.put(this, signature);
            }
            return signature;
        }
    }

    /**
     * The timestamp records when the playlist was saved, and PlaylistLoader reads it back.
     * JSONObject.put with a null value removes the key, so null fields are left out, which
     * fromJson's has and optString calls account for.
     */
    JSONObject toJson(long timestamp) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("baseUri", baseUri);
        json.put("defaultTitle", defaultTitle);
        json.put("defaultDescription", defaultDescription);
        json.put("defaultTrackType", defaultTrackType);
        json.put("ownerClassName", ownerClassName);
        json.put("expandMode", expandMode == null ? null : expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        // The order is written only once shuffle has created one.
        if (order != null) {
            final JSONArray rows = new JSONArray();
            for (int row : order) rows.put(row);
            json.put("order", rows);
        }
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) tracks.put(item.toJson());
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        final Playlist playlist = new Playlist(items);
        // optString with a null fallback returns null for a missing key, matching the fields
        // toJson left out.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.baseUri = json.optString("baseUri", null);
        playlist.defaultTitle = json.optString("defaultTitle", null);
        playlist.defaultDescription = json.optString("defaultDescription", null);
        playlist.defaultTrackType = json.optString("defaultTrackType", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        if (json.has("expandMode")) playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        // The modes and player state are required: a missing key throws JSONException, and an
        // unknown name makes valueOf throw IllegalArgumentException; PlaylistLoader.read catches
        // both.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        playlist.currentIndex = json.getInt("currentIndex");
        // The order is restored without checks, and positionOf and rowAt rebuild it when its
        // length differs from the number of items.
        final JSONArray order = json.optJSONArray("order");
        if (order != null) {
            playlist.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
        }
        return playlist;
    }

    /**
     * Saves a playlist as JSON in an app-private file and reads it back. A CANCEL from another
     * thread sets state to CANCELLED, which stops a read.
     */
    public static class PlaylistLoader {

        /**
         * A read goes IDLE, READING, then READ or FAILED; a save goes IDLE, WRITING, then WRITTEN
         * or FAILED. moveTo never leaves CANCELLED.
         */
        public enum State { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * volatile so the reading loop sees a cancel written on another thread.
         */
        public volatile State state = State.IDLE;

        /** When the playlist read (or written) was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /**
         * The parsed JSON that read leaves for readPlaylist to turn into a playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved playlist file: FileNotFoundException when there is none; a file that is
         * no playlist leaves the loader failed.
         */
        public void read(Context context, String filename) throws IOException {
            moveTo(State.READING);
            final StringBuilder text = new StringBuilder();
            try {
                final Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    final char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked once per 8 KB chunk; a cancel leaves the partly read text
                        // unparsed and the state at CANCELLED.
                        if (isCancelled()) return;
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // Parsed here only to check the file; the playlist is thrown away, and
                // readPlaylist parses the JSON again.
                Playlist.fromJson(json);
                moveTo(State.READ);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
            }
        }

        /** The playlist that read found. */
        public Playlist readPlaylist(Context context) {
            // Parses the stored JSON again, so each call returns a new Playlist object.
            try {
                return Playlist.fromJson(json);
            } catch (JSONException e) {
                return null;
            }
        }

        /** Writes the playlist with the time of saving into an app-private file. */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.WRITING);
            // The time is taken before the playlist is serialized, so the saved timestamp and this
            // field are equal.
            timestamp = System.currentTimeMillis();
            final byte[] bytes;
            try {
                bytes = playlist.toJson(timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file with this name instead of appending to it.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            moveTo(State.WRITTEN);
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void moveTo(State next) {
            // This guard keeps CANCELLED fixed: a cancelled read or save never reports a later
            // state.
            if (state != State.CANCELLED) state = next;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, types).
     * expand also fetches each entry that is a playlist file (m3u or pls) over HTTP and puts its
     * entries in its place. cancel may be called from another thread.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /** What relative entries of a fetched playlist file are resolved against (else its own URL). */
        public String baseUri;
        public String defaultDescription;
        public String defaultTitle;
        public String defaultTrackType;

        /**
         * Matches case-insensitively; group 1 is the key, group 2 the entry number N and group 3
         * the value, so "Title2=Intro" gives title, 2 and Intro.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)([0-9]+)=(.*)");

        /**
         * Collects items across fromResources and expand calls, in call order; build copies the
         * list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * build sets this to false, so isBuilding reports true until build is called, unless the
         * expander was cancelled.
         */
        private volatile boolean building = true;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The fetch under way, kept so cancel on another thread can disconnect it; it is null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Adds the tracks of the screen's arrays as they are, fetching nothing. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            final Resources resources = context.getResources();
            // Passing false for fetch adds each playlist file as a single item of its own type.
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /** Adds the tracks, each playlist file replaced by its entries; a fetch that fails fails build. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // expanding is true only while addTracks runs, and the finally block clears it even
            // when an unchecked error escapes.
            expanding = true;
            try {
                addTracks(files, titles, descriptions, trackTypes, true);
            } finally {
                expanding = false;
            }
            return this;
        }

        /** The playlist, or null when an expansion failed. */
        public Playlist build() {
            building = false;
            // failed is never cleared, so every later build on this expander also returns null.
            if (failed) return null;
            // Copies the items, so tracks added to this expander later do not change the playlist
            // returned.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.baseUri = baseUri;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultTrackType = defaultTrackType;
            return playlist;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion, breaking off a fetch under way. */
        public void cancel() {
            // The flag is set before disconnecting, so the loop and catch blocks in addTracks
            // already see the cancel when the broken read surfaces.
            cancelled = true;
            // The field is read once into a local because fetch may clear it at the same time.
            final HttpURLConnection running = connection;
            if (running != null) running.disconnect();
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes,
                               boolean fetch) {
            // All four arrays are indexed by the files' positions, so each must be at least as
            // long as files. The loop stops once a cancel is seen, and a cancelled run does not
            // mark the expander failed.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A null or empty title, description or type falls back to the expander's
                // defaults.
                final String title = orDefault(titles[i], defaultTitle);
                final String description = orDefault(descriptions[i], defaultDescription);
                final AudioItem.TrackType type =
                        AudioItem.TrackType.of(orDefault(trackTypes[i], defaultTrackType), files[i]);
                if (fetch && type.isExpandable()) {
                    try {
                        fetch(files[i], type, title, description);
                    } catch (IOException e) {
                        // An IOException caused by a cancel's disconnect does not count as a
                        // failure.
                        if (!cancelled) failed = true;
                    } catch (RuntimeException e) {
                        // A disconnect from cancel() can break the read off with an unchecked error.
                        if (!cancelled) throw e;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
        }

        private void fetch(String address, AudioItem.TrackType type, String title, String description)
                throws IOException {
            // openConnection does not contact the server yet, so the connection is published
            // before any blocking call.
            final HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            connection = http;
            try {
                // A cancel that arrived before connection was set had nothing to disconnect, so
                // the flag is checked again here.
                if (cancelled) return;
                final InputStream in = http.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    // Relative entries resolve against baseUri when it is set, otherwise against
                    // the playlist file's own address; for example, "b.mp3" resolved against
                    // ".../list/a.m3u" gives ".../list/b.mp3".
                    final URI base = new URI(baseUri == null || baseUri.length() == 0 ? address : baseUri);
                    // Any expandable type other than M3U is read as pls.
                    if (type == AudioItem.TrackType.M3U) readM3u(reader, base, title, description);
                    else readPls(reader, base, title, description);
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not act on a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** #EXTINF:length,title lines give the next entry's length and title. */
        private void readM3u(BufferedReader reader, URI base, String title, String description)
                throws IOException, URISyntaxException {
            String length = null;
            String entryTitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // For "#EXTINF:-1,Live Radio" the length is "-1" and the title "Live Radio";
                    // with no comma, the rest of the line is the length and there is no title.
                    length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    entryTitle = (comma < 0 ? null : line.substring(comma + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // The EXTINF values apply only to the next non-comment line and are then
                    // reset.
                    addEntry(base, line, length, orDefault(entryTitle, title), description);
                    length = null;
                    entryTitle = null;
                }
            }
        }

        /** FileN, TitleN and LengthN keys, in the order of N. */
        private void readPls(BufferedReader reader, URI base, String title, String description)
                throws IOException, URISyntaxException {
            // A TreeMap keyed by N keeps entries in numeric order whatever order their lines
            // arrive in; each value holds the file, title and length.
            final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            String line;
            while ((line = reader.readLine()) != null) {
                final Matcher matcher = PLS_LINE.matcher(line.trim());
                if (!matcher.matches()) continue;
                final Integer n = Integer.valueOf(matcher.group(2));
                if (!entries.containsKey(n)) entries.put(n, new String[3]);
                // The key's first letter picks the slot, F to 0, T to 1 and L to 2, so
                // "Length3=-1" stores "-1" in the third slot of entry 3; when a key repeats, its
                // last value wins.
                entries.get(n)["FTL".indexOf(Character.toUpperCase(matcher.group(1).charAt(0)))] =
                        matcher.group(3).trim();
            }
            for (String[] entry : entries.values()) {
                // Entries without a FileN line are skipped.
                if (entry[0] != null) addEntry(base, entry[0], entry[2], orDefault(entry[1], title), description);
            }
        }

        /** A length below 0 marks a live stream, any other a file; without one the default type decides. */
        private void addEntry(URI base, String entry, String length, String title, String description)
                throws URISyntaxException {
            // resolve keeps absolute entries as they are and joins relative ones to the base.
            final String uri = base.resolve(new URI(entry)).toString();
            AudioItem.TrackType type = AudioItem.TrackType.of(defaultTrackType, uri);
            // Only a whole integer counts: "-1" makes a STREAM, "215" a FILE, and "3.5" or no
            // length leaves the type worked out from the default type and the address.
            if (length != null && length.matches("-?[0-9]+"))
                type = length.startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
            items.add(new AudioItem(uri, title, description, type));
        }

        private static String orDefault(String value, String fallback) {
            // Treats an empty value like null, so a blank array entry takes the default.
            return (value == null || value.length() == 0) ? fallback : value;
        }
    }
}
