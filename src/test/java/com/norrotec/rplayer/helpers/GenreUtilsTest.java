/*
 * Checks, under Robolectric so that a real application context exists, that genre ids turn into
 * genre names in the order the ids are given.
 */
package com.norrotec.rplayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenreUtilsTest {

    @Test
    public void namesFollowTheIdsAndSkipUnknownOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // 878 and 28 resolve to names, while 424242 and null add nothing. The repeated 28 gives
        // "Action" twice, so duplicates are kept. The second assertion shows that a null context
        // yields an empty list rather than an exception.
        assertEquals(Arrays.asList("Science Fiction", "Action", "Action"),
                GenreUtils.getGenresFromIds(context, Arrays.asList(878, 424242, null, 28, 28)));
        assertTrue(GenreUtils.getGenresFromIds(null, Arrays.asList(28)).isEmpty());
    }
}
