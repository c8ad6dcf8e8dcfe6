/*
 * Drives TrimmerVideoActivity under Robolectric through each save mode and checks where the
 * trimmed clip ends up. The open helper writes a real 6-second clip to external storage. It tells
 * both the shadow media player and the preview VideoView that the clip lasts 6000 ms, then fires
 * the preview's prepared listener itself. Each save test clicks trimmer_save, then passes the
 * visible outcome to TestSupport.await, because that outcome only arrives after the click returns.
 * The outcome is a started activity, a finishing screen or a toast. Results are read from the
 * started Intent or the activity result and checked against the files on disk.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.TestSupport;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;
import com.pelnotra.musicmedia.videoeditor.knowledge4.video_trimmer.knowledge4.videotrimmer.K4LVideoTrimmer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrimmerVideoActivityTest {

    /**
     * Kept in a field so a test can drive the lifecycle after open returns, as the destroy test
     * does; each call to open replaces it.
     */
    private ActivityController<TrimmerVideoActivity> controller;

    /** Opens the trimmer as the launcher does on a 6 s clip, its player prepared. */
    private TrimmerVideoActivity open(String mode, String videoIndex) throws Exception {
        // modeKey is static, so it must be set before the activity is built, and it stays set into
        // later tests that do not set it.
        MyApplication.modeKey = mode;
        File clip = TestSupport.makeClip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 6, true);
        // Without this registration the shadow player has no duration for the clip's path; the
        // 6000 ms matches the 6 s file written above.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(clip.getPath())), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmerVideoActivity.class)
                .putExtra("Get_First_Video", clip.getPath()).putExtra("Video_Index", videoIndex);
        controller = Robolectric.buildActivity(TrimmerVideoActivity.class, intent).setup();
        TrimmerVideoActivity activity = controller.get();
        VideoView preview = activity.findViewById(R.id.trimmer_video_view);
        shadowOf(preview).setDuration(6000);
        // Calls the listener that the activity registered on the preview directly, passing null
        // for the player, after the shadow duration of 6000 ms is set.
        shadowOf(preview).getOnPreparedListener().onPrepared(null);
        return activity;
    }

    private static SeekBar bar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void cutKeepsTheChosenSecondsInCutVideoAndOpensTheShareScreen() throws Exception {
        final TrimmerVideoActivity activity = open(MyApplication.cutVideoKey, null);
        // End is moved before start. End 3 and start 1 select the 1 to 3 s span, so the check
        // below expects 3 - 1 = 2 s, give or take 0.2 s.
        bar(activity, R.id.trimmer_end).setProgress(3);
        bar(activity, R.id.trimmer_start).setProgress(1);
        activity.findViewById(R.id.trimmer_save).performClick();
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
        File cut = new File(share.getStringExtra("filepath"));
        // Cut mode writes its output into Murge Video/Cut Video under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Murge Video/Cut Video"), cut.getParentFile());
        assertEquals(2, TestSupport.duration(cut), 0.2);
        // The cut must keep both the video stream and the audio stream of the source clip.
        assertEquals("video,audio", TestSupport.streams(cut));
    }

    @Test
    public void aToolsTrimOpensItsEditorWithTheTrimmedClip() throws Exception {
        // No bar is moved, so the whole 6 s clip is trimmed and handed to CompressVideoActivity as
        // a file in the storage root.
        final TrimmerVideoActivity activity = open(MyApplication.compressVideoKey, null);
        activity.findViewById(R.id.trimmer_save).performClick();
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompressVideoActivity.class.getName(), editor.getComponent().getClassName());
        File trimmed = new File(editor.getStringExtra("filepath"));
        assertEquals(Environment.getExternalStorageDirectory(), trimmed.getParentFile());
        assertEquals(6, TestSupport.duration(trimmed), 0.2);
    }

    /** A trim that ends once the screen is gone, as when it is recreated, still hands the clip on. */
    @Test
    public void aTrimEndingAfterTheScreenIsDestroyedStillOpensTheEditor() throws Exception {
        final TrimmerVideoActivity activity = open(MyApplication.compressVideoKey, null);
        activity.findViewById(R.id.trimmer_save).performClick();
        // The activity is torn down before the trim can finish; the started Intent is still read
        // from this same activity's shadow.
        controller.pause().stop().destroy();
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CompressVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The player can't open the clip (MediaPlayer.create gives null): the trimmer still shows. */
    @Test
    public void aClipThePlayerCantOpenStillOpensTheTrimmer() throws Exception {
        // Unlike in open, no media info is registered for this path and no Video_Index is passed.
        File clip = TestSupport.makeClip(new File(Environment.getExternalStorageDirectory(), "DCIM/other.mp4"), 2, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmerVideoActivity.class)
                .putExtra("Get_First_Video", clip.getPath());
        TrimmerVideoActivity activity = Robolectric.buildActivity(TrimmerVideoActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.timeLine));
    }

    @Test
    public void theMergeSlotGetsTheTrimmedPathBack() throws Exception {
        // Merge mode with slot First sets a result and finishes instead of starting an activity,
        // so the wait is on isFinishing.
        final TrimmerVideoActivity activity = open(MyApplication.murgeVideoKey, "First");
        activity.findViewById(R.id.trimmer_save).performClick();
        TestSupport.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The slot name comes back lower-cased in video_index, and first_video holds the path of
        // an existing output file.
        assertEquals("first", result.getStringExtra("video_index"));
        assertTrue(new File(result.getStringExtra("first_video")).isFile());
    }

    /** The moved bar pulls the other along: the start stays before the end, the span within the maximum. */
    @Test
    public void theChosenSpanNeverPassesTheMaximum() throws Exception {
        TrimmerVideoActivity activity = open(MyApplication.cutVideoKey, null);
        ((K4LVideoTrimmer) activity.findViewById(R.id.timeLine)).setMaxDuration(2);
        // With a 2 s maximum, end 5 pulls start up to 5 - 2 = 3. Start 6 then pushes end to 6, and
        // end 1 drags start down to 1.
        bar(activity, R.id.trimmer_end).setProgress(5);
        assertEquals(3, bar(activity, R.id.trimmer_start).getProgress());
        bar(activity, R.id.trimmer_start).setProgress(6);
        assertEquals(6, bar(activity, R.id.trimmer_end).getProgress());
        bar(activity, R.id.trimmer_end).setProgress(1);
        assertEquals(1, bar(activity, R.id.trimmer_start).getProgress());
    }

    @Test
    public void aFailedTrimToastsAndCancelFinishes() throws Exception {
        TrimmerVideoActivity activity = open(MyApplication.compressVideoKey, null);
        // Deleting the source after the activity has opened makes the trim fail. The activity must
        // then show the toast, start nothing and stay open.
        new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4").delete();
        activity.findViewById(R.id.trimmer_save).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not trim the video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Cancel must still finish the screen after the failed save.
        activity.findViewById(R.id.trimmer_cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
