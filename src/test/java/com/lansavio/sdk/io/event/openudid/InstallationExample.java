package com.lansavio.sdk.io.event.openudid;

import android.Manifest;
import android.app.Application;

import com.tornerel.ads.core.internal.utils.detect.HookDetector;
import com.tornerel.ads.core.internal.utils.detect.RootDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: grants the two storage permissions as the user would, asks for the id
 * twice and runs both detectors.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("OpenUDID: " + Installation.getOpenUDID(app));
        System.out.println("OpenUDID again: " + Installation.getOpenUDID(app));
        System.out.println("isHooked: " + HookDetector.isHooked(app));
        System.out.println("isRooted: " + RootDetector.isRooted());
    }
}
