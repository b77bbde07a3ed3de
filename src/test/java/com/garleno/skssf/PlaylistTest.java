/*
 * Checks Playlist navigation: next and previous move the current index by play order and repeat
 * mode, and isSameList compares lists by id. Each test builds a fresh three-track list that starts
 * on no track (index -1), and walk turns a string of steps into the string of indexes reached.
 */
package com.garleno.skssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.garleno.skssf.Playlist.RepeatMode;
import com.garleno.skssf.Playlist.TrackAdvance;

/** Which track comes next or before, by play order and repeat mode; which lists are the same. */
public class PlaylistTest {

    private static Playlist list(String id) {
        String[] three = {"a", "b", "c"};
        // The same three names go into all four arrays, which gives three tracks, indexes 0 to 2.
        return new Playlist.PlaylistBuilder(id, "name").addTracks(three, three, three, three).build();
    }

    /** Steps with next (n), automatic next (a) or previous (p) and returns the indexes reached, x where it did not move. */
    private static String walk(Playlist p, String steps) {
        StringBuilder out = new StringBuilder();
        for (char c : steps.toCharArray()) {
            boolean moved = (c == 'p') ? p.previous() : p.next((c == 'a') ? TrackAdvance.AUTOMATIC : TrackAdvance.MANUAL);
            out.append(moved ? String.valueOf(p.getCurrentIndex()) : "x");
        }
        return out.toString();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("l");
        // From -1 three nexts reach 0, 1 and 2 and the fourth is refused at the end; previous then
        // goes back to 1 and 0 and is refused at the start.
        assertEquals("012x10x", walk(p, "nnnnppp"));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS both ends wrap: previous from 0 gives 2, and next from 2 gives 0.
        assertEquals("2012", walk(p, "pnnn"));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance stays on track 2, while previous still moves and
        // stops at 0 without wrapping.
        assertEquals("22110x", walk(p, "aapapp"));
        p.setCurrentIndex(-1);
        assertEquals("0", walk(p, "a"));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsShuffleOrder() {
        Playlist p = list("l");
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        List<Integer> visited = new ArrayList<>();
        while (p.next(TrackAdvance.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, visited);
        assertEquals(3, new HashSet<>(visited).size());
        // Previous follows the shuffle order backwards, from its last entry to its middle one.
        assertTrue(p.previous());
        assertEquals(visited.get(1).intValue(), p.getCurrentIndex());
    }

    @Test
    public void listsWithTheSameIdAreTheSameList() {
        Playlist p = list("Radio117341/radio_playlist_1");
        assertTrue(p.isSameList(list("Radio117341/radio_playlist_1")));
        assertFalse(p.isSameList(list("other")));
        assertFalse(p.isSameList(null));
        assertFalse(p.setCurrentIndex(3));
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(null, p.getCurrentItem());
    }
}
