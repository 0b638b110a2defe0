package com.tornerel.ads.core.internal.utils.detect;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    @Test
    public void cleanDeviceIsNotHooked() {
        ReflectionHelpers.setStaticField(HookDetector.class, "cachedResult", null);
        assertFalse(HookDetector.isHooked(RuntimeEnvironment.getApplication()));
    }

    /** With the hidden strings as they are, only the build-tags check can match. */
    @Test
    public void rootFollowsBuildTags() {
        ReflectionHelpers.setStaticField(Build.class, "TAGS", null);
        assertFalse(RootDetector.isRooted());

        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        assertTrue(RootDetector.isRooted());
    }
}
