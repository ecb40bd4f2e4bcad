package com.dorvivia.IslamicDuaMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound, one request at a time
 * on a worker thread.
 * 
 * Extras: AUDIO_ITEM (the track: a bundled asset under AUDIO_FOLDER, or a remote file already in
 * the download cache) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). The track is copied to shared storage, into the folder for its type, and added to
 * the media store flagged for that type.
 * 
 * Broadcasts: RINGTONE_SET, or ERROR with the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String title = (item.title != null && item.title.length() > 0) ? item.title : name;

        final InputStream in;
        try {
            if (item.isLocalAsset()) {
                // The same rule as the screens: a null or empty folder uses the bare file name.
                in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
            }
            else {
                in = new FileInputStream(new AudioCacheMap().getDownloadPath(item.uri));
            }
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_read_track, title));
            return;
        }

        try {
            final Uri uri = addToMediaStore(in, name, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            final Intent done = new Intent("com.dorvivia.IslamicDuaMp3.SetRingtoneService.RINGTONE_SET");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException is the SecurityException of a store or settings write that is not allowed.
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_save_track, title));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the track into the shared folder for the type and returns its media store entry.
     */
    private Uri addToMediaStore(final InputStream in, final String name, final String title, final int type)
            throws IOException {
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before scoped storage the file is written in place and the store is told its path.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            final Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // The store keeps one entry per path: a track set before is entered anew.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            return checked(resolver.insert(collection, values));
        }

        // The entry stays hidden from other apps until the copy is whole.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri uri = checked(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        final ContentValues written = new ContentValues();
        written.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, written, null, null);
        return uri;
    }

    private static Uri checked(final Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("The media store refused the track");
        }
        return uri;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("The media store gave no stream");
        }
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
