package com.lansavio.sdk.io.event.openudid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import mediastore.AudioMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(AudioMediaProvider.class).create(MediaStore.AUTHORITY);
        // The cached id and the storage path are static and outlive a test.
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        file = new File((String) ReflectionHelpers.getStaticField(Installation.class, "EXT_PATH"), ".EVT_IO_INSTALLATION");
        file.delete();
        setAndroidId("device-1");
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("evtio-data", Context.MODE_PRIVATE);
    }

    /** Forgets the cached id and wipes the preferences, as a reinstall does, then asks again. */
    private String idAfterReinstall() {
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        prefs().edit().clear().commit();
        setAndroidId("device-2");
        return Installation.getOpenUDID(app);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void idComesFromAndroidIdAndIsStoredInEveryStore() throws Exception {
        grantStorage();
        String id = Installation.getOpenUDID(app);

        assertEquals(UUID.nameUUIDFromBytes("device-1".getBytes(StandardCharsets.UTF_8)).toString(), id);
        assertEquals(id, Installation.getOpenUDID(app));
        assertEquals(id, prefs().getString(".EVT_IO_INSTALLATION", null));
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        file.delete();
        assertEquals(id, idAfterReinstall());
    }

    @Test
    public void idIsRecoveredFromFileThenFromMedia() throws Exception {
        grantStorage();
        Files.write(file.toPath(), "earlier-id".getBytes(StandardCharsets.UTF_8));
        assertEquals("earlier-id", Installation.getOpenUDID(app));
        assertEquals("earlier-id", prefs().getString(".EVT_IO_INSTALLATION", null));

        // The next start hits the preferences and copies the id to the media entry.
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        Installation.getOpenUDID(app);
        file.delete();
        assertEquals("earlier-id", idAfterReinstall());
    }

    @Test
    public void withoutStoragePermissionOnlyPreferencesKeepTheId() {
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.Q;
        String id = Installation.getOpenUDID(app);
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        assertEquals(id, Installation.getOpenUDID(app));

        assertEquals(id, prefs().getString(".EVT_IO_INSTALLATION", null));
        assertFalse(file.exists());
        try (Cursor media = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, media.getCount());
        }
        assertNotEquals(id, idAfterReinstall());
    }
}
