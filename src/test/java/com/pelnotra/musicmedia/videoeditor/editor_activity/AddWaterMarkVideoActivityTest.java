/*
 * Drives the watermark editor under Robolectric against the real ffmpeg. The main test adds a text
 * sticker and image stickers through the editor's dialogs, drags one sticker and deletes another,
 * and runs Done. It then reads the first frame of the output and of the source clip back as raw
 * pixels and compares both with the saved sticker layer. A second test puts a wrapper script in
 * front of ffmpeg through the "ffmpeg.executable" system property, so that an early status line
 * reads "time=N/A". The remaining tests cover the empty-text toast, the sticker grid's back arrow
 * and cropTransparentBorders on a plain bitmap.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.TestSupport;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AddWaterMarkVideoActivityTest {

    /**
     * Builds and sets up the editor with the clip path in the "filepath" extra, the key every
     * editor test here passes.
     */
    private static AddWaterMarkVideoActivity start(File clip) {
        return Robolectric.buildActivity(AddWaterMarkVideoActivity.class,
                new Intent().putExtra("filepath", clip.getPath())).setup().get();
    }

    /** The first frame, brought to 320x240 by the filter, raw in the given ffmpeg pixel format. */
    private static byte[] frame(File file, String filter, String format) throws Exception {
        // The raw file sits next to the input with ".raw" appended, and -y lets a later call
        // overwrite it. With the "null" filter the clip keeps its own frame size, which the pixel
        // loop below takes to be 320x240.
        File raw = new File(file.getPath() + ".raw");
        TestSupport.run("ffmpeg", "-v", "error", "-y", "-i", file.getPath(), "-frames:v", "1", "-vf", filter,
                "-f", "rawvideo", "-pix_fmt", format, raw.getPath());
        return Files.readAllBytes(raw.toPath());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times and the meta state are all 0. The event goes through
        // dispatchTouchEvent, so the sticker view's own touch handling reacts to it as it would to
        // a finger.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void addSticker(AddWaterMarkVideoActivity activity, String name) throws Exception {
        // Opens the sticker dialog and idles the main looper so the grid has child views before
        // one is taken. The index is the file's place in the assets "sticker" listing, which
        // assumes the grid shows the stickers in that order. It is passed as both position and id.
        activity.findViewById(R.id.ll_sticker).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.s_grid);
        shadowOf(Looper.getMainLooper()).idle();
        int i = Arrays.asList(activity.getAssets().list("sticker")).indexOf(name);
        grid.performItemClick(grid.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text is drawn to pixels only by the native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void doneBurnsTheTextAndImageStickersOntoTheVideoAndOpensTheShareScreen() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        // A 2-second clip; false is passed as the third argument, the one EditorsTest names
        // withAudio.
        File clip = TestSupport.makeClip(new File(external, "clip.mp4"), 2, false);
        // Read before any editing, so the pixels under the stickers can later be compared with
        // what the clip had.
        byte[] source = frame(clip, "null", "rgb24");
        AddWaterMarkVideoActivity activity = start(clip);

        activity.findViewById(R.id.ll_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtext)).setText("Hi there");
        RecyclerView rows = dialog.findViewById(R.id.rvtext);
        dialog.findViewById(R.id.ivchangefont).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).performClick();
        dialog.findViewById(R.id.ivchangecolor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(1).performClick(); // black
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.done).performClick();

        // The star, placed in the middle, is dragged to the top left corner.
        addSticker(activity, "star.png");
        FrameLayout container = activity.findViewById(R.id.sticker_view);
        // The centre of the sticker container, where a newly added sticker is expected to appear.
        float x = container.getWidth() / 2f, y = container.getHeight() / 2f;
        // Child 0 is the text sticker, added first, and child 1 is the star. Down at the centre,
        // then move and up at (60,60), drags the star toward the top left.
        touch(container.getChildAt(1), MotionEvent.ACTION_DOWN, x, y);
        touch(container.getChildAt(1), MotionEvent.ACTION_MOVE, 60, 60);
        touch(container.getChildAt(1), MotionEvent.ACTION_UP, 60, 60);
        // A heart, deleted by its control on the top right corner
        addSticker(activity, "heart.png");
        // The heart is child 2. Touching 48 px right of and 48 px above the centre hits its delete
        // control, so two children, the text and the star, remain.
        touch(container.getChildAt(2), MotionEvent.ACTION_DOWN, x + 48, y - 48);
        assertEquals(2, container.getChildCount());

        activity.findViewById(R.id.afv_act_video_done).performClick();
        Intent[] share = new Intent[1];
        // The export finishes off the main thread, so the test polls until the share screen is
        // started. A one-element array holds the intent because the lambda can't assign a local
        // variable.
        TestSupport.await(() -> (share[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ShareVideoActivity.class.getName(), share[0].getComponent().getClassName());
        File output = new File(share[0].getStringExtra("filepath"));
        assertEquals(new File(external, "Murge Video/Watermark Video"), output.getParentFile());
        assertTrue(output.getName().matches("\\d+\\.mp4"));

        // The layer covers the preview, which is not the video's size: it is stretched onto the video's frame.
        // Where it is opaque (the star and the text), the output shows it and the source didn't.
        assertTrue(container.getHeight() != 240);
        // The layer is scaled to 320x240 in rgba. Pixel i is then bytes 4i..4i+3 in the layer and
        // 3i..3i+2 in the rgb24 frames.
        byte[] layer = frame(new File(AppUtils.stickerDir, "stickerimage.png"), "scale=320:240", "rgba");
        byte[] burned = frame(output, "null", "rgb24");
        long opaque = 0, outputDiff = 0, sourceDiff = 0;
        for (int i = 0; i < 320 * 240; i++) {
            // The & 255 turns Java's signed byte into 0..255; only fully opaque layer pixels are
            // counted.
            if ((layer[4 * i + 3] & 255) == 255) {
                opaque++;
                for (int c = 0; c < 3; c++) {
                    outputDiff += Math.abs((burned[3 * i + c] & 255) - (layer[4 * i + c] & 255));
                    sourceDiff += Math.abs((source[3 * i + c] & 255) - (layer[4 * i + c] & 255));
                }
            }
        }
        // The opaque area must exceed 96x96 scaled by 240 over the preview height, plus 100. For
        // example, a preview height of 480 gives 9216*240/480 + 100 = 4708.
        assertTrue(opaque > 96 * 96 * 240 / container.getHeight() + 100);
        // Per opaque pixel, the summed channel difference must be under 15 for the output and over
        // 100 for the source. This shows the layer was burned in and wasn't already in the clip.
        assertTrue(outputDiff / opaque < 15 && sourceDiff / opaque > 100);
        // Maps the preview point (60,60) to the 320x240 frame and takes its rgb24 byte offset. For
        // example, a 640x480 preview gives row 60*240/480 = 30 and column 60*320/640 = 30, so the
        // offset is 3*(30*320+30) = 28890.
        int star = 3 * (60 * 240 / container.getHeight() * 320 + 60 * 320 / container.getWidth());
        // The red and green bytes at that point must each be within 30 of fixed values.
        assertTrue(Math.abs((burned[star] & 255) - 0xfd) < 30 && Math.abs((burned[star + 1] & 255) - 0xd5) < 30);
    }

    /** ffmpeg's status line may hold "time=N/A" before the first frame is out. */
    @Test
    public void aStatusLineWithoutATimeLeavesTheExportGoing() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        File clip = TestSupport.makeClip(new File(external, "clip.mp4"), 2, false);
        File ffmpeg = new File(external, "ffmpeg");
        // The script prints one status line with time=N/A, then execs the real ffmpeg with every
        // argument it was given.
        Files.write(ffmpeg.toPath(), ("#!/bin/sh\necho 'frame=    0 fps=0.0 q=0.0 size=       0kB time=N/A bitrate=N/A'\n"
                + "exec ffmpeg \"$@\"\n").getBytes());
        ffmpeg.setExecutable(true);
        // Set so that the export runs the script, and cleared in finally so later tests run ffmpeg
        // directly.
        System.setProperty("ffmpeg.executable", ffmpeg.getPath());
        try {
            AddWaterMarkVideoActivity activity = start(clip);
            activity.findViewById(R.id.afv_act_video_done).performClick();
            // peek leaves the intent in place, so the following getNextStartedActivity still
            // returns it.
            TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertTrue(new File(shadowOf(activity).getNextStartedActivity().getStringExtra("filepath")).isFile());
        } finally {
            System.clearProperty("ffmpeg.executable");
        }
    }

    @Test
    public void textDoneWithoutTextGivesTheToastAndTheGridsBackArrowClosesOnlyTheGrid() {
        // No export runs in this test, so the clip file is never created.
        AddWaterMarkVideoActivity activity = start(new File(Environment.getExternalStorageDirectory(), "clip.mp4"));
        activity.findViewById(R.id.ll_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals("Please Add Text...", ShadowToast.getTextOfLatestToast());
        // An empty Done adds no view to the sticker container.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.sticker_view)).getChildCount());

        activity.findViewById(R.id.ll_sticker).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.btn_back).performClick();
        // The back arrow dismisses only the grid dialog; the editor itself stays open.
        assertFalse(grid.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cropTransparentBordersKeepsTheVisibleRectangleAndGivesNullWhenNoneIs() {
        // The activity is constructed but never set up; cropTransparentBorders is called as a
        // plain method.
        AddWaterMarkVideoActivity activity = new AddWaterMarkVideoActivity();
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // A fresh ARGB_8888 bitmap is fully transparent, which yields null.
        assertNull(activity.cropTransparentBorders(bitmap));

        // The box spans x 3..10 and y 2..5, so it is 8 wide and 4 high, and its top left is the
        // green pixel. The half-transparent red pixel counts as visible.
        bitmap.setPixel(3, 2, 0xff00ff00);
        bitmap.setPixel(10, 5, 0x80ff0000);
        Bitmap cropped = activity.cropTransparentBorders(bitmap);
        assertEquals(8, cropped.getWidth());
        assertEquals(4, cropped.getHeight());
        assertEquals(0xff00ff00, cropped.getPixel(0, 0));
    }
}
