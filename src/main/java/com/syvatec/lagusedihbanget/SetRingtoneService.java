package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the external
 * storage folder for that type, adds the copy to the MediaStore and sets it as the default. Sends
 * the local broadcast RINGTONE_SET, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.type.isLive()) {
                throw new IOException(getString(R.string.ringtone_live_stream));
            }
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
            result.putExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE", getString(R.string.ringtone_not_set, String.valueOf(e.getMessage())));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A local track comes from the assets under the playlist's folder; a remote track from its
     * cached file when there is one, else from its URL.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isLocal()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            // Where AudioCacheService keeps a download: the same for every map.
            AudioCacheMap cache = AudioCacheMap.EMPTY;
            File cached = new File(cache.getDirectory(), cache.makeFileName(item.url));
            in = cached.isFile() ? new FileInputStream(cached) : new URL(item.url).openStream();
        }
        File directory = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** The copy is on external storage, so it is listed in the external audio table. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException(path);
        }
        return uri;
    }
}
