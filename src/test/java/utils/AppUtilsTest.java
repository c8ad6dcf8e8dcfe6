/*
 * Checks that AppUtils.formatTime renders milliseconds as a clock string, and that copyFile joins
 * a directory with a file name. The copyFile cases cover trailing slashes, target directories that
 * do not exist yet and a missing source file.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void formatTimeShowsMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        // Input is milliseconds as a string. 999 ms is under one second and shows 00:00, and 65000
        // ms is 65 s, shown as 01:05. 3725000 ms is 3725 s, or 1 h 2 min 5 s, which adds the hours
        // field.
        assertEquals("00:00", AppUtils.formatTime("999"));
        assertEquals("01:05", AppUtils.formatTime("65000"));
        assertEquals("01:02:05", AppUtils.formatTime("3725000"));
    }

    @Test
    public void copyFileTakesDirsWithAndWithoutTrailingSlash() throws Exception {
        File from = folder.newFolder("from");
        byte[] data = {1, 2, 3};
        Files.write(new File(from, "clip.mp4").toPath(), data);
        // to/nested does not exist yet, so copyFile must create the whole target path.
        File to = new File(folder.getRoot(), "to/nested");

        // The first copy puts the slash on the source directory, and the second puts it on the
        // target.
        AppUtils.copyFile(from.getPath() + "/", "clip.mp4", to.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(to, "clip.mp4").toPath()));

        File other = new File(folder.getRoot(), "other");
        AppUtils.copyFile(from.getPath(), "clip.mp4", other.getPath() + "/");
        assertArrayEquals(data, Files.readAllBytes(new File(other, "clip.mp4").toPath()));
    }

    @Test
    public void copyFileOfAMissingSourceWritesNothing() throws Exception {
        File to = folder.newFolder("to");
        // Any exception thrown here would fail the test, so a missing source must be handled
        // without throwing.
        AppUtils.copyFile(folder.getRoot().getPath(), "missing.mp4", to.getPath());
        assertFalse(new File(to, "missing.mp4").exists());
    }
}
