/*
 * Checks MediaPlayerEx.Factory under Robolectric in two ways. It tests which player class
 * newInstance builds for each type constant, and which type sniff picks for a URL from the API
 * level, the device model and the soft-decode flag. Each sniff case sets those inputs before the
 * call.
 */
package com.letv.spo.mediaplayerex;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.letv.spo.mediaplayerex.MediaPlayerEx.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FactoryTest {

    @Test
    public void newInstanceGivesThePlayerOfTheType() {
        assertEquals(SpoPlayer.class, Factory.newInstance(Factory.TYPE_Auto).getClass());
        assertEquals(SpoPlayer.class, Factory.newInstance(Factory.TYPE_Spo).getClass());
        assertEquals(AndroidMediaPlayerWrapper.class, Factory.newInstance(Factory.TYPE_Android).getClass());
        assertEquals(AndroidMediaPlayerWrapper.class, Factory.newInstance(Factory.TYPE_Exff).getClass());
        // An unknown type such as 42 falls back to the Android player, the same as TYPE_Android
        // and TYPE_Exff.
        assertEquals(AndroidMediaPlayerWrapper.class, Factory.newInstance(42).getClass());
    }

    @Test
    public void sniffAppliesApiLevelThenModelThenDecodeModeThenScheme() {
        // API level 22 gives TYPE_Android even for an HLS URL with soft decoding asked for; the
        // other cases use 35.
        assertEquals(Factory.TYPE_Android, sniff("22", "X900", "http://host/a.m3u8", true));
        assertEquals(Factory.TYPE_Spo, sniff("35", "X900", "rtmp://host/a", true));
        // Model X3-55 gives TYPE_Android for an HLS URL and flag that give TYPE_Spo on another
        // model.
        assertEquals(Factory.TYPE_Android, sniff("35", "X3-55", "http://host/a.m3u8", false));
        assertEquals(Factory.TYPE_Exff, sniff("35", "Pixel", "http://host/a.m3u8", true));
        assertEquals(Factory.TYPE_Spo, sniff("35", "Pixel", "http://host/a.m3u8", false));
        assertEquals(Factory.TYPE_Spo, sniff("35", "Pixel", "https://host/a.m3u8", false));
        assertEquals(Factory.TYPE_Exff, sniff("35", "Pixel", "rtmp://host/a", false));
        // A plain file path with no network scheme is expected to give TYPE_Android.
        assertEquals(Factory.TYPE_Android, sniff("35", "Pixel", "/sdcard/a.mp4", false));
    }

    /** The chosen type is a static shared by all callers, so each case starts from none. */
    private static int sniff(String sdk, String model, String url, boolean softDecode) {
        ReflectionHelpers.setStaticField(Factory.class, "playerType", 0);
        // Build.VERSION fields are final, so the string SDK field is written by reflection, and
        // ShadowBuild sets the model.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        ShadowBuild.setModel(model);
        return Factory.sniff(url, softDecode);
    }
}
