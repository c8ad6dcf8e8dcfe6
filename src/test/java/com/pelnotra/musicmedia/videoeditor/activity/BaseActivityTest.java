/*
 * Checks that BaseActivity.formatDuration turns a clip's length into text and stores a second
 * count in the static remainingSeconds. It also checks that a file with no known length gives null
 * and leaves that count alone.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.pelnotra.musicmedia.videoeditor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void formatDurationGivesTheLengthAndSetsRemainingSecondsWithItsMargin() throws Exception {
        File clip = TestSupport.makeClip(new File(Environment.getExternalStorageDirectory(), "clip.mp4"), 6, false);
        // Reset first because the field is static and outlives the test; the 6-second clip is
        // expected to set it to 9.
        BaseActivity.remainingSeconds = 0;

        assertEquals("00:06", new BaseActivity().formatDuration(clip));
        assertEquals(9, BaseActivity.remainingSeconds);

        // No length is registered for this file, so it is treated as unknown.
        assertNull(new BaseActivity().formatDuration(new File(clip.getParent(), "unknown.mp4")));
        assertEquals(9, BaseActivity.remainingSeconds);
    }
}
