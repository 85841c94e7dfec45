/*
 * Tests Playlist under Robolectric. Each test builds a three-track playlist from the Audio316476
 * resource arrays through screenPlaylist, so tests share no playlist state. The tests step the
 * playlist with next and previous under each repeat and shuffle mode. They also save it to an
 * app-private JSON file, read it back and parcel one item. Last, they expand M3U and PLS files
 * served by a local HTTP server. The only shared field is that server, which tearDown stops.
 */
package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the expand test creates it, so it stays null in the others and tearDown checks for
     * that.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so it does not outlive the test.
        if (server != null) server.stop(0);
    }

    private Playlist screenPlaylist() {
        // The four arrays run in parallel with one entry per track, and the assertions below rely
        // on exactly three tracks, at indices 0 to 2.
        return new Playlist.PlaylistExpander("Audio316476/playlist", null).fromResources(app,
                R.array.Audio316476_track_files, R.array.Audio316476_track_titles,
                R.array.Audio316476_track_descriptions, R.array.Audio316476_track_types).build();
    }

    /**
     * Records the index after every call to next and ignores what next returns, so a step that
     * does not move shows the same index twice.
     */
    private static List<Integer> walk(Playlist playlist, int steps, Playlist.AdvanceReason reason) {
        final List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++) {
            playlist.next(reason);
            rows.add(playlist.getCurrentIndex());
        }
        return rows;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = screenPlaylist();
        // A fresh playlist's first next lands on track 0, so three manual steps reach the last
        // track.
        assertEquals("[0, 1, 2]", walk(playlist, 3, Playlist.AdvanceReason.MANUAL).toString());
        // With repeat OFF at the last track, next reports false and leaves the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it has ended.
        assertEquals("[2, 2]", walk(playlist, 2, Playlist.AdvanceReason.TRACK_ENDED).toString());
        // A manual next still moves on under ONE_TRACK, wrapping from the last track to 0.
        assertEquals("[0]", walk(playlist, 1, Playlist.AdvanceReason.MANUAL).toString());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous wraps from track 0 to the last track, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // Under OFF, previous at the first track reports false and stays on 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleWalksEveryTrackOnceStartingFromTheCurrentOne() {
        final Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffled order is built while the current index is 1, so the walk below covers the
        // other two tracks.
        playlist.shuffle();
        final List<Integer> rows = walk(playlist, 2, Playlist.AdvanceReason.MANUAL);
        // Putting the starting track first makes rows the whole shuffled order. A set of exactly
        // 0, 1 and 2 proves each track came once, and small Integers hash to themselves, so the
        // set prints in ascending order.
        rows.add(0, 1);
        assertEquals("[0, 1, 2]", new HashSet<Integer>(rows).toString());
        // After the third shuffled track, a manual next under repeat OFF has nowhere to go.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.previous();
        // previous steps back through the shuffled order, not the resource order, so it lands on
        // the second entry of rows.
        assertEquals(rows.get(1), Integer.valueOf(playlist.getCurrentIndex()));

        final Playlist copy = screenPlaylist();
        copy.setCurrentIndex(playlist.getCurrentIndex());
        // matches holds for the same tracks and current index even though the copy was never
        // shuffled, while isIdenticalTo does not.
        assertTrue(copy.matches(playlist));
        assertFalse(copy.isIdenticalTo(playlist));
    }

    @Test
    public void savedPlaylistReadsBackAsTheSamePlaylistWithItsOrderAndState() throws Exception {
        final Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playerState = AudioService.State.Paused;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // Taken before the save, so the timestamp read back must not be earlier.
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        // Reading takes two steps: read parses the file into the loader, then readPlaylist builds
        // the Playlist from it.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "saved.json");
        assertTrue(loader.timestamp >= before);
        final Playlist read = loader.readPlaylist(app);
        // The read playlist equals the saved one including its shuffled order, which the shuffle
        // test showed matches alone does not require.
        assertTrue(read.isIdenticalTo(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(AudioService.State.Paused, read.playerState);
        // Track index 2 keeps its description from the resource array through the save.
        assertEquals("Track 3, a high tone", read.getCurrentItem().description);

        final Parcel parcel = Parcel.obtain();
        read.getItem(0).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote,
        // not from its end.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(read.getItem(0), AudioItem.CREATOR.createFromParcel(parcel)));
        parcel.recycle();

        try {
            // A missing file surfaces as FileNotFoundException, and fail() catches a read that
            // returns normally.
            new Playlist.PlaylistLoader().read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is MODE_PRIVATE. The file holds text that is not JSON.
        final FileOutputStream out = app.openFileOutput("broken.json", 0);
        out.write("<html>".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.read(app, "broken.json");
        // Unparsable content does not throw; the loader reports it through isFailed.
        assertTrue(broken.isFailed());
    }

    @Test
    public void expandPutsTheEntriesOfServedPlaylistFilesInTheirPlace() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One entry has a relative path, a title and length -1. The other is absolute with length
        // 120 and an empty title.
        serve("/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,Live one\nlive/one\n#EXTINF:120,\nhttp://127.0.0.1:9/a.mp3\n");
        // File2 comes before File1 here, but the expected rows list c.mp3 before b.mp3, so entries
        // are taken in number order.
        serve("/show.pls", "[playlist]\nFile2=b.mp3\nLength2=60\nFile1=c.mp3\nTitle1=C\nNumberOfEntries=2\n");
        server.start();
        final String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The screen's own type and file arrays are not reported as expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio316476_track_types, R.array.Audio316476_track_files));

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.defaultDescription = "From the web";
        expander.defaultTitle = "Untitled";
        // Four parallel arrays of locations, titles, descriptions and types. Only the asset entry
        // has its own title and description.
        final Playlist playlist = expander.expand(
                new String[] {"tone.wav", host + "/radio/list.m3u", host + "/show.pls"},
                new String[] {"Tone", "Radio", ""}, new String[] {"A tone", "", ""},
                new String[] {"asset", "m3u", "pls"}).build();

        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            // Removing the host makes the rows independent of the random port.
            rows.add(item.uri.replace(host, "") + " " + item.title + " " + item.description + " " + item.source);
        }
        // Worked result. Relative entries resolve against their list's URL, so "live/one" becomes
        // /radio/live/one. The length -1 entry comes out as STREAM. An empty EXTINF title falls
        // back to the title of the entry that named the list ("Radio"). Where that title is also
        // empty, as for b.mp3, defaultTitle is used. Every fetched entry takes defaultDescription.
        assertEquals("[tone.wav Tone A tone ASSET, /radio/live/one Live one From the web STREAM, "
                + "http://127.0.0.1:9/a.mp3 Radio From the web FILE, /c.mp3 C From the web FILE, "
                + "/b.mp3 Untitled From the web FILE]", rows.toString());

        final Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name");
        // The server has no context for /gone.m3u and answers 404, and the whole build comes out
        // null, not a partial playlist.
        assertNull(failing.expand(new String[] {host + "/gone.m3u"}, new String[] {""}, new String[] {""},
                new String[] {"m3u"}).build());
    }

    private void serve(String path, final String body) {
        // Every request to the path gets the fixed body with status 200 and its exact byte length.
        // Closing the exchange ends the response.
        server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
