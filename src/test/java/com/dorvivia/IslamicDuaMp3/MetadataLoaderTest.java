/*
 * Checks that MetadataLoader reads the tags of a bundled WAV asset through MediaMetadataRetriever
 * and hands one TrackInfo to its callback. The retriever's shadow is primed with tags keyed by the
 * asset's data source. No artist tag is given, so the artist must come from the album artist.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {
    @Test
    public void assetGivesItsTagsWithTheAlbumArtistForAMissingArtist() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio293557/dua_leaving_home.wav");
        // The host's part: the retriever's shadow knows the asset's tags, found by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key ignores the descriptor and uses only the offset, so the source MetadataLoader
        // builds from the same descriptor maps to these tags.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Leaving Home");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daily Duas");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DURATION, "506");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Spoken");

        List<TrackInfo> got = new ArrayList<>();
        // got::add is the callback; the loader works off the main thread and posts its result
        // back.
        new MetadataLoader(got::add).execute(afd);
        // Polls for up to 5 s (100 tries of 50 ms), idling the main looper so the posted result
        // arrives.
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The descriptor is closed only after the result arrives, because the loader reads through
        // it until then.
        afd.close();
        assertEquals("Leaving Home", got.get(0).title);
        assertEquals("Reciter", got.get(0).artist);
        assertEquals("Daily Duas", got.get(0).album);
        assertEquals("2016", got.get(0).year);
        // The duration comes through as the raw tag string, not converted.
        assertEquals("506", got.get(0).duration);
        assertEquals("Spoken", got.get(0).genre);
    }
}
