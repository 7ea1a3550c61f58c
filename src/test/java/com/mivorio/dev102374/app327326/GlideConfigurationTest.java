/*
 * Checks that the first Glide module parsed from the manifest is GlideConfiguration, and that the
 * Glide instance built from it prefers ARGB_8888 decoding.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheModuleTheManifestNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ManifestParser(context).parse().get(0) instanceof GlideConfiguration);
        // Glide keeps the decode format package-private
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDeclaredMethod finds a non-public method, but invoking it still needs this access
        // flag.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
