/*
 * Tests MyCreationActivity's tabs against files written under a Murge Video folder in external
 * storage, with one subfolder per tool label. Each test writes files of chosen names and sizes,
 * then opens the activity with a tab clicked and the main looper idled. It then checks the static
 * path lists the tab fragments expose, the rows' view, share and delete controls, and the empty
 * texts. write places each file, and paths builds the expected entries the same way, so the two
 * compare as equal strings.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;
import com.pelnotra.musicmedia.videoeditor.fragment.CompressVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.CutVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.ImageFromVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.ReverseVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.SlowMotionVideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    /**
     * The root each tab is expected to read from; a tool's files sit in the subfolder named by its
     * label.
     */
    private final File app = new File(Environment.getExternalStorageDirectory(), "Murge Video");

    /**
     * The content is all zero bytes; only the name and size matter to the listings.
     */
    private File write(String label, String name, int bytes) throws Exception {
        File file = new File(app, label + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private List<String> paths(String label, String... names) {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(new File(app, label + "/" + name).getPath());
        }
        return paths;
    }

    /**
     * Idling after the click lets work queued on the main looper finish before the static lists or
     * views are read.
     */
    private MyCreationActivity openTab(int tab) {
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachTabListsItsOwnFilesOverOneKbNewestNameFirst() throws Exception {
        String slow = MyApplication.slowMotionVideoLabel;
        String image = MyApplication.imageFromVideoLabel;
        for (String name : new String[]{"a.mp4", "c.mp4", "b.mp4", "notes.txt"}) {
            write(slow, name, 2048);
        }
        // Exactly 1024 bytes is expected to be left out, so a file must be larger than one KB to
        // be listed.
        write(slow, "small.mp4", 1024);
        write(MyApplication.reverseVideoLabel, "r.mp4", 2048);
        write(MyApplication.compressVideoLabel, "compressed.mp4", 2048);
        write(MyApplication.cutVideoLabel, "cut.mp4", 2048);
        write(image, "1001.jpg", 2048);
        write(image, "1002.jpg", 2048);
        // 1000 bytes falls under that limit, and clip.mp4 is not an image, so this tab should keep
        // only the two 2048-byte .jpg files.
        write(image, "1003.jpg", 1000);
        write(image, "clip.mp4", 2048);

        MyCreationActivity activity = openTab(R.id.slow_motion_tab);
        // c, b, a is reverse name order, not the order of writing; notes.txt and small.mp4 are
        // absent.
        assertEquals(paths(slow, "c.mp4", "b.mp4", "a.mp4"), SlowMotionVideoFragment.videoPaths);
        assertEquals(View.GONE, activity.findViewById(R.id.slow_motion_video_text).getVisibility());
        // Each tool's file sits alone in its folder, so any file from another folder showing up in
        // a list fails.
        openTab(R.id.reverse_tab);
        assertEquals(paths(MyApplication.reverseVideoLabel, "r.mp4"), ReverseVideoFragment.videoPaths);
        openTab(R.id.compress_tab);
        assertEquals(paths(MyApplication.compressVideoLabel, "compressed.mp4"), CompressVideoFragment.videoPaths);
        openTab(R.id.cut_tab);
        assertEquals(paths(MyApplication.cutVideoLabel, "cut.mp4"), CutVideoFragment.videoPaths);
        openTab(R.id.image_from_video_tab);
        assertEquals(paths(image, "1002.jpg", "1001.jpg"), ImageFromVideoFragment.imagePaths);
    }

    @Test
    public void rowsPlayAndDeleteAsksAndYesRemovesTheFileAndTheRow() throws Exception {
        File kept = write(MyApplication.imageFromVideoLabel, "1001.jpg", 2048);
        File doomed = write(MyApplication.imageFromVideoLabel, "1002.jpg", 2048);
        MyCreationActivity activity = openTab(R.id.image_from_video_tab);
        RecyclerView list = activity.findViewById(R.id.image_from_video_mycreation);
        // Position 0 holds 1002.jpg, since the higher name comes first, which is why that file is
        // the one deleted.
        View row = list.findViewHolderForAdapterPosition(0).itemView;

        row.findViewById(R.id.iv_creationimage).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(doomed), view.getData());
        assertEquals("image/*", view.getType());

        row.findViewById(R.id.imgDelete).performClick();
        // The negative answer must leave the file on disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(doomed.exists());
        row.findViewById(R.id.imgDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the list settle after the yes answer, before the file, the static list and
        // the row count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(doomed.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList(kept.getPath()), ImageFromVideoFragment.imagePaths);
        // Only the kept row is left in the list.
        assertEquals(1, list.getChildCount());
    }

    /**
     * A device that runs an app targeting API 24+ sets this policy before the application starts: a
     * file:// URI leaving the app then throws, unless the app lets it.
     */
    @Test
    public void shareWithNoPlayBeforeSendsEachVideoAsAVideo() throws Exception {
        // Turned on by reflection as a device would before the app starts, then the application's
        // onCreate runs again, so its setup happens under this policy.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        RuntimeEnvironment.getApplication().onCreate();
        int[][] tabs = {{R.id.slow_motion_tab, R.id.slow_motion_video_mycreation},
                {R.id.reverse_tab, R.id.reverse_video_mycreation}};
        String[] labels = {MyApplication.slowMotionVideoLabel, MyApplication.reverseVideoLabel};
        // The share is pressed on a freshly opened tab, with nothing played before it.
        for (int i = 0; i < tabs.length; i++) {
            File video = write(labels[i], "v.mp4", 2048);
            MyCreationActivity activity = openTab(tabs[i][0]);
            RecyclerView list = activity.findViewById(tabs[i][1]);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgShare).performClick();
            // The share starts a chooser, and the send intent itself travels in the chooser's
            // EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("video/*", send.getType());
            // The stream is the plain file URI, so reaching this line means the share did not
            // throw under the policy set above.
            assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void emptyFoldersShowEachTabsEmptyTextAndBackReturnsOk() {
        // Parallel to the array below: each tab is paired with the empty text it should show.
        int[] tabs = {R.id.compress_tab, R.id.cut_tab, R.id.image_from_video_tab, R.id.slow_motion_tab, R.id.reverse_tab};
        int[] texts = {R.id.compress_video_text, R.id.cut_video_text, R.id.image_from_video_text,
                R.id.slow_motion_video_text, R.id.reverse_video_text};
        // No files are written in this test, so every tab is expected to find its folder empty.
        MyCreationActivity activity = openTab(R.id.compress_tab);
        for (int i = 0; i < tabs.length; i++) {
            // All tabs are clicked on this one activity, unlike openTab, which builds a new one
            // each time.
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(texts[i]).getVisibility());
        }
        // Back is expected to finish the activity and report RESULT_OK to its caller.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
    }
}
