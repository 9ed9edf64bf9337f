/*
 * Checks ColorMap's colour table, keyed 0 to 98 with hex strings as values, and checks that
 * Applications.preferences returns the default on a type mismatch or a missing key.
 */
package com.renvator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvator.util.Applications;
import com.renvator.util.ColorMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/* ColorMap and PreferenceStore, which the strobe and every job read. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void colorMapStepsOneChannelAtATimeFromRedToViolet() {
        HashMap colorMap = ColorMap.buildColorMap();
        assertEquals(99, colorMap.size());
        assertEquals("#ff0000", colorMap.get(0));
        assertEquals("#0066ff", colorMap.get(72));
        assertEquals("#e500ff", colorMap.get(98));
        assertNull(colorMap.get(99));
        // Each neighbouring pair of colours must differ in exactly one of the red, green and blue
        // bytes, by 12 to 14. For example, key 0 is #ff0000 and key 72 is #0066ff.
        for (int key = 1; key < 99; key++) {
            int before = Integer.parseInt(((String) colorMap.get(key - 1)).substring(1), 16);
            int after = Integer.parseInt(((String) colorMap.get(key)).substring(1), 16);
            int changed = 0;
            // Shifts 0, 8 and 16 pick the blue, green and red bytes of the parsed value.
            for (int shift = 0; shift < 24; shift += 8) {
                int step = Math.abs(((after >> shift) & 0xff) - ((before >> shift) & 0xff));
                if (step != 0) {
                    changed++;
                    assertTrue("key " + key, step >= 0x0c && step <= 0x0e);
                }
            }
            assertEquals("key " + key, 1, changed);
        }
    }

    @Test
    public void preferenceStoreFallsBackWhenAKeyHoldsAnotherType() {
        // A getter asked for a key that holds another type returns the default. getInt on "mute",
        // which holds a string, gives 2; an absent key gives its default too.
        Applications.preferences.putInt("ringer_mode", 1);
        Applications.preferences.putString("mute", "N");
        assertEquals(1, Applications.preferences.getInt("ringer_mode", 2));
        assertEquals("N", Applications.preferences.getString("mute", "Y"));
        assertEquals(2, Applications.preferences.getInt("mute", 2));
        assertEquals("Y", Applications.preferences.getString("ringer_mode", "Y"));
        assertEquals("Y", Applications.preferences.getString("absent", "Y"));
    }
}
