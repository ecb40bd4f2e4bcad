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

	private Playlist bundled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.id = "Audio293557/playlist_775517_495624_293557";
		Playlist.PlaylistExpander tracks = expander.withTracks(ctx, R.array.Audio293557_track_files,
				R.array.Audio293557_track_titles, R.array.Audio293557_track_descriptions, R.array.Audio293557_track_types);
		tracks.repeatMode = Playlist.RepeatMode.OFF;
		return tracks.build();
	}

	@Test
	public void withTracksBuildsTheBundledListAtOnce() throws Exception {
		Playlist pl = bundled();
		String[] titles = ctx.getResources().getStringArray(R.array.Audio293557_track_titles);
		assertEquals(titles.length, pl.size());
		assertEquals(-1, pl.currentIndex());
		for (int i = 0; i < pl.size(); i++) {
			assertEquals(titles[i], pl.itemAt(i).title);
			assertTrue(pl.itemAt(i).isLocalAsset());
			assertTrue(ctx.getAssets().openFd(pl.folder + "/" + pl.uriAt(i)).getLength() > 0);
		}
		assertFalse(Playlist.isExpandable(ctx, R.array.Audio293557_track_types, R.array.Audio293557_track_files));
	}

	@Test
	public void nextAndPreviousInOrderFollowTheRepeatMode() {
		Playlist pl = bundled();
		assertTrue(pl.advance(Playlist.AdvanceCause.MANUAL));
		assertEquals(0, pl.currentIndex());
		pl.advance(Playlist.AdvanceCause.MANUAL);
		pl.advance(Playlist.AdvanceCause.COMPLETED);
		assertEquals(pl.itemAt(2), pl.currentItem());
		// OFF: the list ends at either edge.
		assertFalse(pl.advance(Playlist.AdvanceCause.COMPLETED));
		assertEquals(2, pl.currentIndex());
		assertTrue(pl.previous());
		assertEquals(1, pl.currentIndex());

		pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(pl.advance(Playlist.AdvanceCause.COMPLETED));
		assertEquals(1, pl.currentIndex());
		pl.advance(Playlist.AdvanceCause.MANUAL);
		assertEquals(2, pl.currentIndex());

		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		pl.advance(Playlist.AdvanceCause.COMPLETED);
		assertEquals(0, pl.currentIndex());
		pl.previous();
		assertEquals(2, pl.currentIndex());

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
		pl.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(pl.currentIndex());
		while (pl.advance(Playlist.AdvanceCause.COMPLETED)) {
			assertTrue(seen.add(pl.currentIndex()));
		}
		assertEquals(pl.size(), seen.size());
		while (pl.previous()) {
			seen.remove(pl.currentIndex());
		}
		assertEquals(1, pl.currentIndex());
		assertEquals(1, seen.size());
	}

	@Test
	public void sameTrackAndSamePlaylistTests() {
		Playlist a = bundled();
		Playlist b = bundled();
		assertTrue(a.isSameAs(b));
		assertTrue(a.hasSameTracks(b));
		assertFalse(a.isSameAs(null));
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(ctx);
		other.id = "Audio293562/playlist";
		assertFalse(a.isSameAs(other.build()));
		assertFalse(a.hasSameTracks(other.build()));

		assertTrue(a.itemAt(1).isSameTrack(b.itemAt(1)));
		assertFalse(a.itemAt(0).isSameTrack(b.itemAt(1)));
		assertFalse(AudioItem.isSame(a.itemAt(0), AudioItem.empty()));
		assertFalse(AudioItem.isSame(null, b.itemAt(0)));
		assertEquals(2, a.indexOf(b.itemAt(2)));
		assertEquals(1, a.indexOf(b.uriAt(1)));
		assertEquals(-1, a.indexOf("missing.wav"));
	}

	@Test
	public void audioItemParcelRoundTrip() {
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "Live", AudioItem.Type.LIVE_STREAM);
		item.artist = "A";
		item.year = "2020";
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();

		AudioItem copy = read.getParcelable("item");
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
