/*
 * Runs each video editor the way the trimmer opens it: a clip path in the "filepath" extra and a
 * preview told the clip's length. Done runs the real ffmpeg. The helpers share one clip file: open
 * writes a fresh clip of the given length, and click presses buttons and waits until the next
 * screen is started. The output is then checked in the editor's labelled folder under "Murge
 * Video": through the share screen for video outputs, or by listing the folder when My Creation
 * opens. Further tests cover input checks, a failing command, a second Done, what closing each
 * editor does to its preview and clip, and a missing ffmpeg.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.TestSupport;
import com.pelnotra.musicmedia.videoeditor.activity.MyCreationActivity;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Each editor run as the trimmer opens it, on a clip with sound; Done runs the real ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Every test writes and reads this one path.
     */
    private static File clip() {
        return new File(Environment.getExternalStorageDirectory(), "clip.mp4");
    }

    private static File folder(String label) {
        return new File(Environment.getExternalStorageDirectory(), "Murge Video/" + label);
    }

    /** Opens the editor on a clip of these seconds; its preview is told the length, as a device would read it. */
    private static Activity open(Class<? extends Activity> editor, int seconds, int videoId) throws Exception {
        return open(editor, seconds, videoId, true);
    }

    private static Activity open(Class<? extends Activity> editor, int seconds, int videoId, boolean withAudio)
            throws Exception {
        // The clip is rewritten on every open. The preview gets its duration in milliseconds
        // because Robolectric's VideoView reads no media, so the editor would otherwise see no
        // length.
        TestSupport.makeClip(clip(), seconds, withAudio);
        Activity activity = Robolectric.buildActivity(editor, intent(editor)).setup().get();
        shadowOf((VideoView) activity.findViewById(videoId)).setDuration(seconds * 1000);
        return activity;
    }

    private static Intent intent(Class<? extends Activity> editor) {
        // An explicit component built from the application context, with the clip path under the
        // key the editors read.
        return new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("filepath", clip().getPath());
    }

    /** The first view of this type in the tree. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Depth-first in tree order; the view itself is tried before its children, and null comes
        // back if nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The ViewGroup check sits in the loop condition, so a leaf view never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks these views in turn (Done last) and gives the next screen, once the run has ended with no loading view. */
    private static Intent click(Activity activity, int... ids) throws Exception {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        // The ffmpeg run is asynchronous, so the test polls until a next screen is started. It
        // relies on the run having shown a dialog, and checks that the dialog is closed by then.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The output the share screen is given, in the tool's folder. */
    private static File shared(Intent next, String label) {
        assertEquals(ShareVideoActivity.class.getName(), next.getComponent().getClassName());
        File output = new File(next.getStringExtra("filepath"));
        assertEquals(folder(label), output.getParentFile());
        return output;
    }

    /** The outputs in the tool's folder, after My Creation opened. */
    private static File[] created(Intent next, String label) {
        assertEquals(MyCreationActivity.class.getName(), next.getComponent().getClassName());
        return folder(label).listFiles();
    }

    @Test
    public void compressWritesTheChosenFrameSize() throws Exception {
        Activity editor = open(CompressVideoActivity.class, 2, R.id.com_act_video_loader);
        // second_ration must give a 160x120 output.
        File output = shared(click(editor, R.id.second_ration, R.id.com_act_video_done), MyApplication.compressVideoLabel);
        assertEquals("160x120", TestSupport.frameSize(output));
    }

    @Test
    public void imagesAreTakenEveryNSecondsAsJpeg() throws Exception {
        Activity editor = open(ImageFromVideoActivity.class, 3, R.id.ifv_act_video_loader);
        ((EditText) editor.findViewById(R.id.enter_sec)).setText("1");
        // A 3-second clip with one image per second gives exactly three jpg files.
        File[] images = created(click(editor, R.id.ifv_act_video_done), MyApplication.imageFromVideoLabel);
        assertEquals(3, images.length);
        for (File image : images) {
            assertTrue(image.getName(), image.getName().endsWith(".jpg"));
        }
        // listFiles has no set order, but every image is expected at the clip's 320x240, so any
        // entry will do.
        assertEquals("320x240", TestSupport.frameSize(images[0]));
    }

    @Test
    public void imagesNeedANumberOfSecondsWithinTheClip() throws Exception {
        Activity editor = open(ImageFromVideoActivity.class, 2, R.id.ifv_act_video_loader);
        EditText seconds = editor.findViewById(R.id.enter_sec);
        int toasts = 0;
        // An empty entry and 3 seconds, longer than the 2-second clip, must each raise exactly one
        // more toast and start no run.
        for (String entered : new String[] {"", "3"}) {
            seconds.setText(entered);
            editor.findViewById(R.id.ifv_act_video_done).performClick();
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals("Enter proper screenshort time", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void audioIsAnMp3WithNoVideo() throws Exception {
        Activity editor = open(AudioFromVideoActivity.class, 2, R.id.afv_act_video_loader);
        File[] outputs = created(click(editor, R.id.afv_act_video_done), MyApplication.audioFromVideoLabel);
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].getName().endsWith(".mp3"));
        // The streams check returns only "audio": the mp3 holds no video stream.
        assertEquals("audio", TestSupport.streams(outputs[0]));
    }

    @Test
    public void fastMotionTwiceAsFastIsHalfAsLong() throws Exception {
        Activity editor = open(FastMotionVideoActivity.class, 2, R.id.fst_mo_act_video_loader);
        File output = shared(click(editor, R.id.two_mul, R.id.fst_mo_act_video_done), MyApplication.fastMotionVideoLabel);
        // A 2-second clip at 2x must last about 1 second, within 0.2 s.
        assertEquals(1.0, TestSupport.duration(output), 0.2);
    }

    @Test
    public void slowMotionTwiceAsSlowIsTwiceAsLong() throws Exception {
        Activity editor = open(SlowMotionVideoActivity.class, 2, R.id.slow_act_video_loader);
        File output = shared(click(editor, R.id.slow_two_mul, R.id.slow_act_video_done), MyApplication.slowMotionVideoLabel);
        assertEquals(4.0, TestSupport.duration(output), 0.2);
    }

    /** At 6x and 8x the picture and the sound both take the clip's length changed by that factor. */
    @Test
    public void sixAndEightTimesFastOrSlowKeepPictureAndSoundTogether() throws Exception {
        // Each row pairs a factor button with its factor. Fast uses a 6-second clip, so 6x gives 1
        // s and 8x gives 0.75 s.
        int[][] fast = {{R.id.six_mul, 6}, {R.id.eight_mul, 8}};
        for (int[] factor : fast) {
            Activity editor = open(FastMotionVideoActivity.class, 6, R.id.fst_mo_act_video_loader);
            File output = shared(click(editor, factor[0], R.id.fst_mo_act_video_done), MyApplication.fastMotionVideoLabel);
            assertEquals(6.0 / factor[1], TestSupport.duration(output), 0.1);
        }
        int[][] slow = {{R.id.slow_six_mul, 6}, {R.id.slow_eight_mul, 8}};
        for (int[] factor : slow) {
            Activity editor = open(SlowMotionVideoActivity.class, 2, R.id.slow_act_video_loader);
            File output = shared(click(editor, factor[0], R.id.slow_act_video_done), MyApplication.slowMotionVideoLabel);
            // Slow uses a 2-second clip, so 6x gives 12 s and 8x gives 16 s, within 0.2 s.
            assertEquals(2.0 * factor[1], TestSupport.duration(output), 0.2);
        }
    }

    @Test
    public void fastAndSlowMotionOfAClipWithoutSoundGiveASilentVideo() throws Exception {
        // No factor is clicked, so the editor's default is used. The silent clip must come out
        // video-only, and the slow default must turn 2 s into about 4 s.
        Activity editor = open(FastMotionVideoActivity.class, 2, R.id.fst_mo_act_video_loader, false);
        File output = shared(click(editor, R.id.fst_mo_act_video_done), MyApplication.fastMotionVideoLabel);
        assertEquals("video", TestSupport.streams(output));
        editor = open(SlowMotionVideoActivity.class, 2, R.id.slow_act_video_loader, false);
        output = shared(click(editor, R.id.slow_act_video_done), MyApplication.slowMotionVideoLabel);
        assertEquals("video", TestSupport.streams(output));
        assertEquals(4.0, TestSupport.duration(output), 0.2);
    }

    @Test
    public void reverseKeepsTheLength() throws Exception {
        Activity editor = open(ReverseVideoActivity.class, 2, R.id.revrse_act_video_loader);
        File output = shared(click(editor, R.id.revrse_act_video_done), MyApplication.reverseVideoLabel);
        assertEquals(2.0, TestSupport.duration(output), 0.2);
    }

    /** The fade out starts 5 s before the end, or at the start of a shorter clip. */
    @Test
    public void fadeInOutKeepsTheLength() throws Exception {
        for (int seconds : new int[] {5, 2}) {
            // A 5-second clip puts the fade-out start at 0, and a 2-second clip is shorter than 5
            // s; both must keep their length.
            Activity editor = open(FadeInOutVideoActivity.class, seconds, R.id.fad_in_out_act_video_loader);
            File output = shared(click(editor, R.id.fad_in_out_act_video_done), MyApplication.fadeInOutVideoLabel);
            assertEquals(seconds, TestSupport.duration(output), 0.2);
        }
    }

    @Test
    public void muteLeavesNoAudioStream() throws Exception {
        Activity editor = open(MuteVideoActivity.class, 2, R.id.mute_vid_act_video_loader);
        File output = shared(click(editor, R.id.mute_vid_act_video_done), MyApplication.muteVideoLabel);
        assertEquals("video", TestSupport.streams(output));
    }

    /** A clip ffmpeg can't read: the editor stays, with its clip, and opens no next screen. */
    @Test
    public void aFailingCommandIsReportedAndLeavesTheEditorOpen() throws Exception {
        // Each row holds the editor class, its preview id and its Done id.
        Object[][] editors = {{MuteVideoActivity.class, R.id.mute_vid_act_video_loader, R.id.mute_vid_act_video_done},
                {AudioFromVideoActivity.class, R.id.afv_act_video_loader, R.id.afv_act_video_done},
                {FastMotionVideoActivity.class, R.id.fst_mo_act_video_loader, R.id.fst_mo_act_video_done}};
        for (Object[] row : editors) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) row[0];
            Activity editor = open(type, 2, (int) row[1]);
            // The clip is opened as a valid video first, then overwritten with three bytes, so
            // only the ffmpeg run fails.
            Files.write(clip().toPath(), new byte[] {1, 2, 3});
            editor.findViewById((int) row[2]).performClick();
            // Failures are logged under the editor's simple class name with an "onFailure: "
            // prefix.
            TestSupport.await(() -> ShadowLog.getLogsForTag(type.getSimpleName()).stream()
                    .anyMatch(log -> log.msg.startsWith("onFailure: ")));
            assertFalse(editor.isFinishing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(type.getSimpleName(), shadowOf(editor).getNextStartedActivity());
            // The failed run must leave the unreadable clip in place.
            assertTrue(clip().exists());
        }
    }

    /** Back from the share screen, Done makes another output from the same clip. */
    @Test
    public void aSecondDoneAfterTheShareScreenMakesAnotherOutput() throws Exception {
        // Cleared first, because the editor's response to the share screen's result is checked
        // here with it false.
        ShareVideoActivity.shouldFinish = false;
        Activity editor = open(MuteVideoActivity.class, 2, R.id.mute_vid_act_video_loader);
        Intent first = click(editor, R.id.mute_vid_act_video_done);
        // RESULT_CANCELED stands for Back on the share screen; the editor must stay open.
        shadowOf(editor).receiveResult(first, Activity.RESULT_CANCELED, null);
        assertFalse(editor.isFinishing());
        // A short pause before the second run, whose output path must differ from the first one.
        Thread.sleep(2);
        File second = shared(click(editor, R.id.mute_vid_act_video_done), MyApplication.muteVideoLabel);
        assertNotEquals(first.getStringExtra("filepath"), second.getPath());
        assertEquals("video", TestSupport.streams(second));
    }

    /** Closing an editor stops its preview's updates, and deletes the trimmer's copy it was given (the mixer keeps it). */
    @Test
    public void closingAnEditorStopsItsUpdatesAndDeletesTheTrimmedCopy() throws Exception {
        // All ten editors run through the same close sequence.
        Class<?>[] editors = {CompressVideoActivity.class, ImageFromVideoActivity.class, AudioFromVideoActivity.class,
                FastMotionVideoActivity.class, SlowMotionVideoActivity.class, ReverseVideoActivity.class,
                FadeInOutVideoActivity.class, MuteVideoActivity.class, AddWaterMarkVideoActivity.class,
                AudioVideoMixerActivity.class};
        for (Class<?> type : editors) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> editor = (Class<? extends Activity>) type;
            clip().getParentFile().mkdirs();
            // One byte is enough: only closing is tested, and no export runs.
            Files.write(clip().toPath(), new byte[] {1});
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor, intent(editor)).setup();
            View root = controller.get().getWindow().getDecorView();
            // The first VideoView under the decor view is the preview; it is given 5000 ms.
            shadowOf(first(root, VideoView.class)).setDuration(5000);
            controller.get().onBackPressed();
            // Back, then the lifecycle is driven through pause, stop and destroy.
            controller.pause().stop().destroy();
            // Moves the main looper's clock 1 s ahead, so any update still posted would run before
            // the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The first SeekBar's maximum must still be 100 after that second.
            assertEquals(editor.getSimpleName(), 100, first(root, SeekBar.class).getMax());
            // The clip must be deleted by every editor except the mixer.
            assertEquals(editor.getSimpleName(), editor == AudioVideoMixerActivity.class, clip().exists());
        }
    }

    @Test
    public void withNoFfmpegTheEditorShowsItsDialogAndOkClosesIt() throws Exception {
        // A name that resolves to no program, so setup finds no ffmpeg; it is cleared in finally.
        System.setProperty("ffmpeg.executable", "no-such-ffmpeg");
        try {
            Activity editor = open(CompressVideoActivity.class, 2, R.id.com_act_video_loader);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The alert can't be cancelled, so OK is the only way out, and it must finish the
            // editor once the looper has idled.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(editor.isFinishing());
        } finally {
            System.clearProperty("ffmpeg.executable");
        }
    }
}
