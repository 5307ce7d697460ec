/*
 * Checks how FennovioApplication classifies a test's required features against a static list of
 * available features, as SUPPORTED, UPGRADE_NEEDED or UNSUPPORTED. That list is shared state, so
 * each case depends on the last setAvailableFeatures call before it.
 */
package com.fennovio.fennovio.Global;

import static org.junit.Assert.assertEquals;

import com.fennovio.fennovio.model.CompatibilityStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FeatureSupportTest {
    @Test
    public void checkFeatureSupportComparesWithKnownAndAvailableFeatures() {
        FennovioApplication.setAvailableFeatures(new ArrayList<>(Arrays.asList("core", "video")));
        // A test that needs no features counts as supported.
        assertEquals(CompatibilityStatus.SUPPORTED, FennovioApplication.checkFeatureSupport(Collections.<String>emptyList()));
        assertEquals(CompatibilityStatus.SUPPORTED,
                FennovioApplication.checkFeatureSupport(Arrays.asList("core", "excerpts", "reasonings")));
        // video is on the available list set above, yet needing it gives UPGRADE_NEEDED rather
        // than SUPPORTED.
        assertEquals(CompatibilityStatus.UPGRADE_NEEDED, FennovioApplication.checkFeatureSupport(Arrays.asList("core", "video")));
        // One feature that no version offers makes the whole test unsupported.
        assertEquals(CompatibilityStatus.UNSUPPORTED,
                FennovioApplication.checkFeatureSupport(Arrays.asList("video", "hologram")));
        // Nothing available yet (no version check): any unknown feature is unsupported.
        FennovioApplication.setAvailableFeatures(new ArrayList<String>());
        assertEquals(CompatibilityStatus.UNSUPPORTED, FennovioApplication.checkFeatureSupport(Arrays.asList("video")));
    }
}
