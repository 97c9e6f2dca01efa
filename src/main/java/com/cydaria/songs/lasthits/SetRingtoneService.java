package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * folder for that kind of sound on external storage, adds the copy to the MediaStore and points
 * the system's default at it. Broadcasts RINGTONE_SET or ERROR (local broadcasts) when done.
 */
public class SetRingtoneService extends IntentService {
    public static final String RINGTONE_SET = "com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cydaria.songs.lasthits.SetRingtoneService.ERROR";
    public static final String AUDIO_ITEM = "com.cydaria.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE, type);
        try {
            if (audioItem == null || audioItem.trackType.isLiveStream()) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            File file = copyTrack(audioItem, folder, type);
            // A row left by an earlier copy to the same path is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(RINGTONE_SET);
            result.putExtra(RINGTONE_URI, soundUri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.putExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset track (relative to the playlist folder) or a remote one (from the audio
     * cache when it is there, else from its URL) to the public folder for the sound type.
     */
    private File copyTrack(AudioItem audioItem, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File toDirectory = Environment.getExternalStoragePublicDirectory(directory);
        if (!toDirectory.isDirectory() && !toDirectory.mkdirs()) {
            throw new IOException("Unable to create " + toDirectory);
        }
        InputStream in;
        File toFile;
        HttpURLConnection connection = null;
        if (audioItem.isAsset()) {
            toFile = new File(toDirectory, new File(audioItem.uri).getName());
            in = getAssets().open(folder == null || folder.length() == 0 ? audioItem.uri : folder + "/" + audioItem.uri);
        } else {
            toFile = new File(toDirectory, URLUtil.guessFileName(audioItem.uri, null, null));
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.isCached(audioItem.uri) && new File(cacheMap.getPath(audioItem.uri)).isFile()) {
                in = new FileInputStream(cacheMap.getPath(audioItem.uri));
            } else {
                connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException(audioItem.uri + ": HTTP " + responseCode);
                }
                in = connection.getInputStream();
            }
        }
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partial copy is not left behind.
            toFile.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return toFile;
    }

    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
