/*
 * Tests Playlist navigation, shuffle and AudioItem parceling on the bundled three-track playlist,
 * built with PlaylistExpander from four resource arrays and with repeat off. With repeat off,
 * advance and previous stop at the ends. ONE_TRACK repeats only on completion, and ALL_TRACKS
 * wraps both ways. In shuffle mode the order starts at the current track and visits each track
 * once, and picking a track starts a new order led by it.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds a new playlist, so tests never share position or modes.
	 */
	private Playlist bundled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		Playlist.PlaylistExpander tracks = expander.withTracks(ctx, R.array.Audio293557_track_files,
				R.array.Audio293557_track_titles, R.array.Audio293557_track_descriptions, R.array.Audio293557_track_types);
		tracks.repeatMode = Playlist.RepeatMode.OFF;
		return tracks.build();
	}

	@Test
	public void nextAndPreviousInOrderFollowTheRepeatMode() {
		Playlist pl = bundled();
		// A new playlist starts before its first track, so the first advance lands on index 0.
		assertTrue(pl.advance(Playlist.AdvanceCause.MANUAL));
		assertEquals(0, pl.currentIndex());
		pl.advance(Playlist.AdvanceCause.MANUAL);
		pl.advance(Playlist.AdvanceCause.COMPLETED);
		assertEquals(pl.itemAt(2), pl.currentItem());
		// OFF: the list ends at either edge.
		assertFalse(pl.advance(Playlist.AdvanceCause.COMPLETED));
		// A failed advance leaves the index where it was.
		assertEquals(2, pl.currentIndex());
		assertTrue(pl.previous());
		assertEquals(1, pl.currentIndex());

		pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats index 1 on COMPLETED, but MANUAL still moves to index 2.
		assertTrue(pl.advance(Playlist.AdvanceCause.COMPLETED));
		assertEquals(1, pl.currentIndex());
		pl.advance(Playlist.AdvanceCause.MANUAL);
		assertEquals(2, pl.currentIndex());

		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
		pl.advance(Playlist.AdvanceCause.COMPLETED);
		assertEquals(0, pl.currentIndex());
		pl.previous();
		assertEquals(2, pl.currentIndex());

		// Index 7 is out of range for three tracks, and the current index stays at 2.
		pl.setCurrentIndex(7);
		assertEquals(2, pl.currentIndex());
		assertTrue(pl.canPlayIndex(2));
		assertFalse(pl.canPlayIndex(1));
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist pl = bundled();
		pl.setCurrentIndex(1);
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after setCurrentIndex(1) must keep track 1 first in the new order.
		pl.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(pl.currentIndex());
		while (pl.advance(Playlist.AdvanceCause.COMPLETED)) {
			// Each advance must reach a track not yet seen, until advance returns false.
			assertTrue(seen.add(pl.currentIndex()));
		}
		assertEquals(pl.size(), seen.size());
		// Walking back drops each visited track, and should stop on track 1 with only it left.
		while (pl.previous()) {
			seen.remove(pl.currentIndex());
		}
		assertEquals(1, pl.currentIndex());
		assertEquals(1, seen.size());
	}

	@Test
	public void aPickedTrackLeadsANewShuffledOrder() {
		Playlist pl = bundled();
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pl.shuffle();
		for (int pick = 0; pick < pl.size(); pick++) {
			// Clearing the current track with -1 before each pick makes each pick start a new
			// order, and each order must reach all tracks from that pick.
			pl.setCurrentIndex(-1);
			pl.setCurrentIndex(pick);
			Set<Integer> seen = new HashSet<>();
			seen.add(pl.currentIndex());
			while (pl.advance(Playlist.AdvanceCause.COMPLETED)) {
				seen.add(pl.currentIndex());
			}
			assertEquals(pl.size(), seen.size());
		}
	}

	@Test
	public void audioItemParcelRoundTrip() {
		// A live item with artist and year set and album left null, to check that null fields
		// survive.
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "Live", AudioItem.Type.LIVE_STREAM);
		item.artist = "A";
		item.year = "2020";
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		Parcel parcel = Parcel.obtain();
		// Writing through a Bundle and reading with AudioItem's class loader goes through the same
		// Parcelable path as sending it between components.
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();

		AudioItem copy = read.getParcelable("item");
		// The copy must be a new object that is still the same track, with album still null.
		assertNotSame(item, copy);
		assertTrue(copy.isSameTrack(item));
		assertEquals("Radio", copy.title);
		assertEquals("Live", copy.description);
		assertEquals("A", copy.artist);
		assertNull(copy.album);
		assertEquals("2020", copy.year);
		assertTrue(copy.type.isLive());
	}
}
