/*
 * Lets the user pick a range of a video in a K4LVideoTrimmer view, then hands the trimmed file to
 * the next step chosen by the shared MyApplication.modeKey. onCreate reads the path from the
 * "Get_First_Video" extra, measures the video with a MediaPlayer to set the trimmer's maximum, and
 * registers this activity for trim and video callbacks. The trimmer then calls onTrimStarted, and
 * later onResult, onError or onCancel, each of which closes the progress dialog and routes or
 * reports the outcome. Most modes open their editor with the path under "filepath". Cut mode
 * copies the file to a cut folder and opens the share screen, and merge mode returns the path to
 * its caller.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;
import com.pelnotra.musicmedia.videoeditor.knowledge4.video_trimmer.knowledge4.videotrimmer.K4LVideoTrimmer;

import listeners.TrimListener;
import listeners.VideoListener;
import utils.AppUtils;

import java.io.File;

/**
 * Activity to Trim Video
 */

public class TrimmerVideoActivity extends AppCompatActivity implements VideoListener, TrimListener {
    private ProgressDialog progressDialog;
    private K4LVideoTrimmer trimmerView;
    private File outputDir;
    private File trimmedFile;
    /**
     * In merge mode this is "First" or "Second", and it picks the "video_index" value sent back.
     */
    private String videoIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        String videoPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            videoPath = getIntent().getStringExtra("Get_First_Video");
        }

        if (intent != null) {
            videoIndex = getIntent().getStringExtra("Video_Index");
        }

        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(videoPath));
        // Milliseconds to whole seconds, e.g. 95400 ms becomes 95, which is the trimmer's maximum,
        // so the whole clip can be kept. A file the player can't open (null) gives 0.
        int duration = 0;
        if (mp != null) {
            duration = mp.getDuration() / 1000;
            // Released right away, since only the duration was needed.
            mp.release();
        }

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it stays until a trim callback or onDestroy closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.trimming_progress));
        trimmerView = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (trimmerView != null) {
            trimmerView.setOnTrimVideoListener(this);
            trimmerView.setOnK4LVideoListener(this);
            trimmerView.setVideoURI(Uri.parse(videoPath));
            trimmerView.setVideoInformationVisibility(true);
            // Uses the whole-second duration worked out above.
            trimmerView.setMaxDuration(duration);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 123) {
            if (ShareVideoActivity.shouldFinish) {
                // Closes only when the share screen asked for it and also returned RESULT_OK.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }

            }
        }
    }

    @Override
    public void onTrimStarted() {
        progressDialog.show();
    }

    /**
     * The trim may end after onDestroy has cleared progressDialog, e.g. when the screen was
     * recreated; the result is still routed.
     */
    @Override
    public void onResult(Uri uri) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        Intent intent;
        // Modes are compared in order, ignoring case. A mode that matches none returns with
        // nothing done and leaves this screen open.
        if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.compressVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, CompressVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.cutVideoKey)) {

            // Create Output Dir
            outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.cutVideoLabel + "/");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            String filepath = uri.getPath();
            // The name is the part after the last slash, so "/a/b/trim_1.mp4" gives "trim_1.mp4".
            String outputName = filepath.substring(filepath.lastIndexOf("/") + 1);
            // copyFile gets the external storage root as the source folder, the name, and the cut
            // folder as the target; the share screen then opens on the copy.
            AppUtils.copyFile(Environment.getExternalStorageDirectory().toString(), outputName, String.valueOf(outputDir));
            trimmedFile = new File(outputDir, outputName);
            intent = new Intent(TrimmerVideoActivity.this, ShareVideoActivity.class);
            intent.putExtra("filepath", String.valueOf(trimmedFile));
            startActivityForResult(intent, 123);
            return;
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.imageFromVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, ImageFromVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.audioFromVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, AudioFromVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.fastMotionVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, FastMotionVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.slowMotionVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, SlowMotionVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.reverseVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, ReverseVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.fadeInOutVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, FadeInOutVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.audioVideoMixerKey)) {
            intent = new Intent(TrimmerVideoActivity.this, AudioVideoMixerActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.stickerOnVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, AddWaterMarkVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.muteVideoKey)) {
            intent = new Intent(TrimmerVideoActivity.this, MuteVideoActivity.class);
        } else if (MyApplication.modeKey.equalsIgnoreCase(MyApplication.murgeVideoKey)) {
            Intent returnIntent;
            // Both indexes put the path under "first_video", and only "video_index" tells the
            // caller which slot it fills. Any other value returns with no result and no finish.
            if (videoIndex.equalsIgnoreCase("First")) {
                returnIntent = new Intent();
                returnIntent.putExtra("video_index", "first");
                returnIntent.putExtra("first_video", uri.getPath());
                setResult(RESULT_OK, returnIntent);
                finish();
            } else if (videoIndex.equalsIgnoreCase("Second")) {
                returnIntent = new Intent();
                returnIntent.putExtra("video_index", "second");
                returnIntent.putExtra("first_video", uri.getPath());
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            return;
        } else {
            return;
        }
        // Reached only by modes that set intent and fell through; the editor gets the trimmed path
        // and reports back through request 123.
        intent.putExtra("filepath", uri.getPath());
        startActivityForResult(intent, 123);
    }

    @Override
    public void onError(final String message) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        // The toast is posted to the UI thread, so onError works whatever thread calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimmerVideoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCancel() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        // Releases the trimmer before the screen finishes.
        trimmerView.destroy();
        finish();
    }

    @Override
    public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Trimmer VIdeo Desstroy", ":=====");
        // Dismissed here so the dialog does not outlive its window; cleared, so later callbacks
        // find null and skip it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
