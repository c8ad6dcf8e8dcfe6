package com.pelnotra.musicmedia.videoeditor.editor_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Each editor run as the trimmer opens it, on a clip with sound; Done runs the real ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    private static File clip() {
        return new File(Environment.getExternalStorageDirectory(), "clip.mp4");
    }

    private static File folder(String label) {
        return new File(Environment.getExternalStorageDirectory(), "Murge Video/" + label);
    }

    /** Opens the editor on a clip of these seconds; its preview is told the length, as a device would read it. */
    private static Activity open(Class<? extends Activity> editor, int seconds, int videoId) throws Exception {
        TestSupport.makeClip(clip(), seconds, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("filepath", clip().getPath());
        Activity activity = Robolectric.buildActivity(editor, intent).setup().get();
        shadowOf((VideoView) activity.findViewById(videoId)).setDuration(seconds * 1000);
        return activity;
    }

    /** Clicks these views in turn (Done last) and gives the next screen, once the run has ended with no loading view. */
    private static Intent click(Activity activity, int... ids) throws Exception {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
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
        File output = shared(click(editor, R.id.second_ration, R.id.com_act_video_done), MyApplication.compressVideoLabel);
        assertEquals("160x120", TestSupport.frameSize(output));
    }

    @Test
    public void imagesAreTakenEveryNSecondsAsJpeg() throws Exception {
        Activity editor = open(ImageFromVideoActivity.class, 3, R.id.ifv_act_video_loader);
        ((EditText) editor.findViewById(R.id.enter_sec)).setText("1");
        File[] images = created(click(editor, R.id.ifv_act_video_done), MyApplication.imageFromVideoLabel);
        assertEquals(3, images.length);
        for (File image : images) {
            assertTrue(image.getName(), image.getName().endsWith(".jpg"));
        }
        assertEquals("320x240", TestSupport.frameSize(images[0]));
    }

    @Test
    public void imagesNeedANumberOfSecondsWithinTheClip() throws Exception {
        Activity editor = open(ImageFromVideoActivity.class, 2, R.id.ifv_act_video_loader);
        EditText seconds = editor.findViewById(R.id.enter_sec);
        int toasts = 0;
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
        assertEquals("audio", TestSupport.streams(outputs[0]));
    }

    @Test
    public void fastMotionTwiceAsFastIsHalfAsLong() throws Exception {
        Activity editor = open(FastMotionVideoActivity.class, 2, R.id.fst_mo_act_video_loader);
        File output = shared(click(editor, R.id.two_mul, R.id.fst_mo_act_video_done), MyApplication.fastMotionVideoLabel);
        assertEquals(1.0, TestSupport.duration(output), 0.2);
    }

    @Test
    public void slowMotionTwiceAsSlowIsTwiceAsLong() throws Exception {
        Activity editor = open(SlowMotionVideoActivity.class, 2, R.id.slow_act_video_loader);
        File output = shared(click(editor, R.id.slow_two_mul, R.id.slow_act_video_done), MyApplication.slowMotionVideoLabel);
        assertEquals(4.0, TestSupport.duration(output), 0.2);
    }

    @Test
    public void reverseKeepsTheLength() throws Exception {
        Activity editor = open(ReverseVideoActivity.class, 2, R.id.revrse_act_video_loader);
        File output = shared(click(editor, R.id.revrse_act_video_done), MyApplication.reverseVideoLabel);
        assertEquals(2.0, TestSupport.duration(output), 0.2);
    }

    /** The fade out starts 5 s before the end, so the clip is 5 s at least. */
    @Test
    public void fadeInOutKeepsTheLength() throws Exception {
        Activity editor = open(FadeInOutVideoActivity.class, 5, R.id.fad_in_out_act_video_loader);
        File output = shared(click(editor, R.id.fad_in_out_act_video_done), MyApplication.fadeInOutVideoLabel);
        assertEquals(5.0, TestSupport.duration(output), 0.2);
    }

    @Test
    public void muteLeavesNoAudioStream() throws Exception {
        Activity editor = open(MuteVideoActivity.class, 2, R.id.mute_vid_act_video_loader);
        File output = shared(click(editor, R.id.mute_vid_act_video_done), MyApplication.muteVideoLabel);
        assertEquals("video", TestSupport.streams(output));
    }

    @Test
    public void aFailingCommandIsReportedAndLeavesTheEditorOpen() throws Exception {
        Activity editor = open(MuteVideoActivity.class, 2, R.id.mute_vid_act_video_loader);
        clip().delete();
        editor.findViewById(R.id.mute_vid_act_video_done).performClick();
        TestSupport.await(() -> ShadowLog.getLogsForTag("MuteVideoActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onFailure: ")));
        assertFalse(editor.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withNoFfmpegTheEditorShowsItsDialogAndOkClosesIt() throws Exception {
        System.setProperty("ffmpeg.executable", "no-such-ffmpeg");
        try {
            Activity editor = open(CompressVideoActivity.class, 2, R.id.com_act_video_loader);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(editor.isFinishing());
        } finally {
            System.clearProperty("ffmpeg.executable");
        }
    }
}
