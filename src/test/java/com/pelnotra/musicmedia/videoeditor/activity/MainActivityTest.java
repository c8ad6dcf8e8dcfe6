/*
 * Drives MainActivity under Robolectric by finding text views by their text, clicking them, and
 * reading the intents the activity starts from its shadow's queue. The launch test boots whatever
 * activity the manifest marks as launcher, prints and draws its screen, and checks that each tool
 * label shows. The pick tests check three things: a tool button sets MyApplication.modeKey and
 * fires a video pick; the pick's answer opens TrimmerVideoActivity with the file path in
 * Get_First_Video; a cancelled pick opens nothing. textViews and click are the helpers all tests
 * share.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;
import com.pelnotra.musicmedia.videoeditor.editor_activity.TrimmerVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start and the video pick; a phone-sized screen so every button shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {

    /**
     * README's start command: boots the app and its launcher as the manifest declares them, prints
     * the screen's texts and draws it into target/launcher.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application object is built from the manifest, so this checks that the manifest
        // names MyApplication.
        assertTrue(app instanceof MyApplication);
        // The class is taken from the package manager's launch intent rather than named here, so
        // the test follows whatever the manifest declares as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and have a size for the drawing below.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        for (TextView view : textViews(screen)) {
            shown.add(view.getText().toString());
            System.out.println(view.getText());
        }
        // The bitmap takes the decor view's measured size, which the qualifiers on the class fix
        // to a phone screen; drawing real pixels needs the native graphics mode set on this test.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into target/launcher.png");

        // containsAll ignores order and extra entries, so the screen may show more texts than
        // these labels.
        assertTrue(shown.containsAll(Arrays.asList(MyApplication.compressVideoLabel, MyApplication.cutVideoLabel,
                MyApplication.imageFromVideoLabel, MyApplication.audioFromVideoLabel, MyApplication.fastMotionVideoLabel,
                MyApplication.slowMotionVideoLabel, MyApplication.reverseVideoLabel, MyApplication.fadeInOutVideoLabel,
                MyApplication.audioVideoMixerLabel, MyApplication.watermarkVideoLabel, MyApplication.muteVideoLabel,
                "My Creation")));
        click(activity, "My Creation");
        // getNextStartedActivity removes the oldest queued intent, so each call sees the next
        // start in order.
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A MediaStore answer and a file: answer each open the trimmer on the clip's path, in the tool's mode. */
    @Test
    public void aPickedVideoOpensTheTrimmerInTheToolsMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The button text is given literally here, while the watermark step below uses the label
        // constant.
        click(activity, "Compress Video");
        assertEquals(MyApplication.compressVideoKey, MyApplication.modeKey);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        video.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/");
        // The inserted row yields a content URI, so this answer takes the MediaStore route rather
        // than the plain file route tested below.
        Uri picked = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        // receiveResult hands the answer to the activity's result handling, matched to the pick
        // intent that asked for it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent trimmer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimmerVideoActivity.class.getName(), trimmer.getComponent().getClassName());
        // the file the MediaStore row stands for, e.g. ".../DCIM/clip-123.mp4"
        assertTrue(trimmer.getStringExtra("Get_First_Video").matches("/.*/DCIM/clip.*\\.mp4"));

        click(activity, MyApplication.watermarkVideoLabel);
        assertEquals(MyApplication.stickerOnVideoKey, MyApplication.modeKey);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.mp4")));
        assertEquals("/sdcard/a.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("Get_First_Video"));
    }

    @Test
    public void aCancelledPickOpensNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Cut Video");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A cancel carries no data intent at all.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Null means the queue is empty, so the cancel started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Walks the tree depth first in child order; buttons count too, since they are TextViews.
     */
    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * contentEquals compares characters, so styled or spanned texts still match; only the first
     * match in tree order is clicked.
     */
    private static void click(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        // Reaching here means no text view showed the text, which fails the test.
        fail("no " + text);
    }
}
