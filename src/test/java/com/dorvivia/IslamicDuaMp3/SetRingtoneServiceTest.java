/*
 * Robolectric tests that start SetRingtoneService with one bundled-asset request and check the
 * broadcast it answers with. The run helper builds the intent from prefixed extras, starts the
 * service, then polls the shadow application's broadcast list until a new entry appears. One test
 * gives the content resolver three writable media-store streams and sets the track once per
 * ringtone type; it checks that the type's default points at bytes equal to the asset and that
 * only that type's flag is true. The other test checks that a missing asset produces the ERROR
 * broadcast.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.dorvivia.IslamicDuaMp3.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service with one request and returns the broadcast it answers with. */
    private Intent run(String file, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Waking up", "", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio293557")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Counting the broadcasts first is what lets the loop below tell a new answer from earlier
        // tests' or earlier runs' broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Waits at most 100 × 50 ms = 5 s, so an answer sent after startCommand returns is still
        // caught; on timeout the last older broadcast is returned and the caller's action check
        // fails.
        for (int i = 0; i < 100 && sent.size() == before; i++) {
            Thread.sleep(50);
        }
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        // The host's part: the media store's streams, one per entry the resolver hands out.
        Map<Uri, ByteArrayOutputStream> written = new HashMap<>();
        // Three streams, one for each of the three runs below, since each run inserts one
        // media-store entry.
        for (int id = 1; id <= 3; id++) {
            Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
            written.put(uri, new ByteArrayOutputStream());
            shadowOf(app.getContentResolver()).registerOutputStream(uri, written.get(uri));
        }
        byte[] track;
        try (InputStream in = app.getAssets().open("Audio293557/dua_waking_up.wav")) {
            track = in.readAllBytes();
        }
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int t = 0; t < 3; t++) {
            assertEquals(PREFIX + "RINGTONE_SET", run("dua_waking_up.wav", types[t]).getAction());
            // If the default for this type is not one of the registered entries, written.get
            // returns null and the byte check throws.
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
            assertArrayEquals(track, written.get(chosen).toByteArray());
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(app.getContentResolver()).getInsertStatements();
            // The newest insert belongs to this run, because runs happen one at a time.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            for (int f = 0; f < 3; f++) {
                // Only the flag at the current type's index must be true; for t = 1 (notification)
                // the expected values are false, true, false.
                assertEquals(flags[f], f == t, values.getAsBoolean(flags[f]));
            }
        }
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        Intent answer = run("no_such_track.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        // The error text must name the item's title, "Waking up", rather than its file name.
        assertTrue(answer.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE").contains("Waking up"));
    }
}
