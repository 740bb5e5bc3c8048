/*
 * Checks how Playlist steps between tracks under each repeat and shuffle mode, how it finds items
 * by item and by URI, and its sameness test. It also checks that an AudioItem survives a round
 * trip through a Parcel. Every playlist comes from list, so each track's index can be read from
 * its title and URI.
 */
package com.valvaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Short aliases for the two advance kinds. Under ONE_TRACK the tests expect AUTOMATIC to
     * replay the current track and MANUAL to move on.
     */
    private static final Playlist.TrackAdvance MANUAL = Playlist.TrackAdvance.MANUAL, AUTOMATIC = Playlist.TrackAdvance.AUTOMATIC;

    /**
     * Builds a playlist named p of n remote items whose titles and URIs carry their index. For
     * example, list(3) holds t0/u0, t1/u1 and t2/u2, so an index found by title or URI can be
     * checked by number.
     */
    private static Playlist list(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++)
            items.add(new AudioItem("t" + i, null, "u" + i, AudioItem.Type.REMOTE));
        return new Playlist("p", items);
    }

    @Test
    public void repeatModesInListOrder() {
        Playlist p = list(3);
        assertTrue(p.next(MANUAL)); // none current: the first
        assertEquals(0, p.getCurrentIndex());
        p.next(MANUAL);
        p.next(AUTOMATIC);
        assertFalse(p.next(AUTOMATIC)); // OFF stops at the last
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Under OFF, previous on the first track stays on it instead of wrapping round.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // Under ONE_TRACK, an automatic advance replays track 0 and still returns true, while a
        // manual next goes on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.next(MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrent() {
        // Shuffling starts from track 2. Five manual steps must visit the other five tracks once
        // each, so the set reaches 6. A sixth step fails because the shuffled order is used up,
        // and five previous steps retrace it back to 2.
        Playlist p = list(6);
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 0; i < 5; i++) {
            assertTrue(p.next(MANUAL));
            played.add(p.getCurrentIndex());
        }
        assertEquals(6, played.size());
        assertFalse(p.next(MANUAL));
        for (int i = 0; i < 5; i++)
            p.previous();
        assertEquals(2, p.getCurrentIndex());

        // With shuffle off, next resumes list order from the current index: after the retrace that
        // index is 2, so next gives 3.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.next(MANUAL);
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void lookupsAndSameness() {
        Playlist p = list(3), other = list(1);
        // An item with the same title, URI and type but a different description is still found at
        // index 1.
        assertEquals(1, p.indexOf(new AudioItem("t1", "x", "u1", AudioItem.Type.REMOTE)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(2, p.indexOfUri("u2"));
        // Two playlists built by list count as the same even with different track counts, until
        // the id of one is changed.
        assertTrue(p.isSameAs(other));
        other.id = "q";
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void audioItemParcels() {
        AudioItem item = new AudioItem("T", "D", "a.mp3", AudioItem.Type.ASSET);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel, since reading would otherwise start where the write ended.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The fields are joined into one string on each side, so a field that is lost or swapped
        // in the parcel makes the strings differ.
        assertEquals(item.title + item.description + item.uri + item.year + item.type,
                copy.title + copy.description + copy.uri + copy.year + copy.type);
    }
}
