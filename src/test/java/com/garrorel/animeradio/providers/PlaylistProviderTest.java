package com.garrorel.animeradio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.data.RadioList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistProviderTest {

    @Test
    public void anExportedPlaylistIsServedUnderAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioList list = Fixtures.freshApp();
        list.addChannel("My station", "http://127.0.0.1:8000/live");
        File pls = list.exportCustomStations("Anime Radio stations.pls", app.getCacheDir().getPath());

        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", pls);
        assertEquals("content://com.garrorel.animeradio.fileprovider/exports/Anime%20Radio%20stations.pls", uri.toString());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Anime Radio stations.pls", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pls.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.startsWith("[playlist]\nFile1=http://127.0.0.1:8000/live\nTitle1=My station\n"));
        }
    }
}
