/*
 * Runs each start intent on the IntentService worker thread: onHandleIntent checks the track,
 * copyTrack reads it through openTrack and writes it to shared storage, and the resulting
 * MediaStore URI becomes the system default for the requested type. From API 29 the copy goes into
 * a pending MediaStore row; before that, it is written as a file and registered afterwards. One
 * local broadcast answers each intent, whatever the outcome.
 */
package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * folder for that kind of sound on external storage, as a MediaStore entry, and points the
 * system's default at it. Broadcasts RINGTONE_SET or ERROR (local broadcasts) when done.
 */
public class SetRingtoneService extends IntentService {
    public static final String RINGTONE_SET = "com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cydaria.songs.lasthits.SetRingtoneService.ERROR";
    /**
     * A missing AudioItem ends as an ERROR broadcast before anything is copied.
     */
    public static final String AUDIO_ITEM = "com.cydaria.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
    /**
     * Read only for asset tracks, as the folder their relative URI lies in.
     */
    public static final String AUDIO_FOLDER = "com.cydaria.songs.lasthits.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = "com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_URI";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the ringtone is set; the value picks the storage folder and the
        // MediaStore flags.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as ERROR and becomes RINGTONE_SET only after the copy and the settings
        // write both succeed.
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is echoed in both outcomes, so a receiver knows which sound the reply concerns.
        result.putExtra(RINGTONE_TYPE, type);
        try {
            // A live stream never ends, so it can't be copied.
            if (audioItem == null || audioItem.trackType.isLiveStream()) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            Uri soundUri = copyTrack(audioItem, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(RINGTONE_SET);
            result.putExtra(RINGTONE_URI, soundUri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The exception's message, which may be null, is the only detail sent.
            result.putExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset track (relative to the playlist folder) or a remote one (from the audio
     * cache when it is there, else from its URL) and returns the copy's MediaStore URI.
     */
    private Uri copyTrack(AudioItem audioItem, String folder, int type) throws IOException {
        // Type 2 picks Notifications, 4 picks Alarms, and 1 or any other value falls through to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For example, asset tracks/intro.ogg gives intro.ogg, and a URL ending in /song.mp3 gives
        // song.mp3.
        String name = audioItem.isAsset() ? new File(audioItem.uri).getName() : URLUtil.guessFileName(audioItem.uri, null, null);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // Types 1, 2 and 4 set exactly one of these flags; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Whichever of these is set tells the error path what to remove, and tells the code after
        // the copy which branch ran.
        Uri soundUri = null;
        File file = null;
        InputStream in = openTrack(audioItem, folder);
        try {
            OutputStream out;
            // From API 29 on, apps write shared storage through the MediaStore; before, as files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row stays hidden from other apps until the finished copy clears this below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                out = resolver.openOutputStream(soundUri);
            } else {
                File toDirectory = Environment.getExternalStoragePublicDirectory(directory);
                if (!toDirectory.isDirectory() && !toDirectory.mkdirs()) {
                    throw new IOException("Unable to create " + toDirectory);
                }
                file = new File(toDirectory, name);
                out = new FileOutputStream(file);
            }
            // copy closes out itself, so all bytes are written before the row is published or the
            // file length is read.
            copy(in, out);
        } catch (IOException e) {
            // A partial copy is not left behind.
            if (soundUri != null) {
                resolver.delete(soundUri, null, null);
            } else if (file != null) {
                file.delete();
            }
            throw e;
        } finally {
            // The source stream, whether asset, cache file or HTTP body, is closed on success and
            // failure alike.
            in.close();
        }
        // Only the API 29 branch has set soundUri by now; clearing IS_PENDING publishes the row.
        if (soundUri != null) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(soundUri, done, null, null);
            return soundUri;
        }
        // A row left by an earlier copy to the same path is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Only rows whose DATA is this exact absolute path are removed.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return soundUri;
    }

    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, audioItem.uri));
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cache is used only when the map exists, lists the URI and its file is still on disk;
        // otherwise the track is downloaded.
        if (cacheMap != null && cacheMap.isCached(audioItem.uri) && new File(cacheMap.getPath(audioItem.uri)).isFile()) {
            return new FileInputStream(cacheMap.getPath(audioItem.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
        // A connect over 15 s or a read wait over 30 s throws an IOException, which is reported as
        // ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // Any status but 200 releases the connection and fails with a message like "<uri>:
            // HTTP 404".
            connection.disconnect();
            throw new IOException(audioItem.uri + ": HTTP " + responseCode);
        }
        return connection.getInputStream();
    }

    /** Copies, then closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read may fill less than the buffer, so only count bytes are written; -1 ends the
            // loop.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
