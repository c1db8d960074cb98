package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio281420/playlist_767288_245788_281420";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ContentValues> inserted = new ArrayList<>();

    /**
     * The device's MediaStore as an app with targetSdkVersion 28 finds it (legacy storage: rows
     * name their file in _data); Robolectric's own fake keeps the rules of later targets.
     */
    private class MediaStoreProvider extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
        IntentFilter filter = new IntentFilter("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The intent a screen's setRingtone() starts the service with. */
    private void start(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLocalTrackBecomesTheDefaultRingtone() throws Exception {
        start(new AudioItem("A4", "tone_a4.wav", "", AudioItem.TrackType.LOCAL), RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.syvatec.lagusedihbanget.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a4.wav");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "tone_a4.wav")),
                Files.readAllBytes(copy.toPath()));
        ContentValues row = inserted.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), ringtone);
    }

    @Test
    public void aTrackThatCannotBeReadSendsError() {
        start(new AudioItem("Gone", "missing.wav", "", AudioItem.TrackType.LOCAL), RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals("com.syvatec.lagusedihbanget.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE").length() > 0);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
