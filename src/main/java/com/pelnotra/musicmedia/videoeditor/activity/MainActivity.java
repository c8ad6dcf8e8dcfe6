/*
 * Launcher screen: onCreate binds eleven tool buttons through setTool, plus a My Creation button.
 * A tool tap stores its key in the static MyApplication.modeKey and opens the system video picker.
 * onActivityResult turns the picked Uri into a file path with getPath and starts
 * TrimmerVideoActivity with it. The key is written before the pick, so it stays set even when the
 * pick is cancelled.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;
import com.pelnotra.musicmedia.videoeditor.editor_activity.TrimmerVideoActivity;

/**
 * Launcher: one button a tool and one for My Creation. A tool button sets MyApplication.modeKey to
 * the tool's key, which TrimmerVideoActivity routes by, and asks the device for a video.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks, so it handles only results from the picker
     * launched in setTool.
     */
    private static final int PICK_VIDEO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTool(R.id.main_compress, MyApplication.compressVideoLabel, MyApplication.compressVideoKey);
        setTool(R.id.main_cut, MyApplication.cutVideoLabel, MyApplication.cutVideoKey);
        setTool(R.id.main_image_from_video, MyApplication.imageFromVideoLabel, MyApplication.imageFromVideoKey);
        setTool(R.id.main_audio_from_video, MyApplication.audioFromVideoLabel, MyApplication.audioFromVideoKey);
        setTool(R.id.main_fast_motion, MyApplication.fastMotionVideoLabel, MyApplication.fastMotionVideoKey);
        setTool(R.id.main_slow_motion, MyApplication.slowMotionVideoLabel, MyApplication.slowMotionVideoKey);
        setTool(R.id.main_reverse, MyApplication.reverseVideoLabel, MyApplication.reverseVideoKey);
        setTool(R.id.main_fade_in_out, MyApplication.fadeInOutVideoLabel, MyApplication.fadeInOutVideoKey);
        setTool(R.id.main_audio_video_mixer, MyApplication.audioVideoMixerLabel, MyApplication.audioVideoMixerKey);
        // This button shows the watermark label but sets stickerOnVideoKey as the mode.
        setTool(R.id.main_watermark, MyApplication.watermarkVideoLabel, MyApplication.stickerOnVideoKey);
        setTool(R.id.main_mute, MyApplication.muteVideoLabel, MyApplication.muteVideoKey);

        findViewById(R.id.main_my_creation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyCreationActivity.class));
            }
        });
    }

    private void setTool(int id, String label, final String key) {
        Button button = (Button) findViewById(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is static and shared across screens, so the next screen that reads
                // modeKey sees the last tool tapped.
                MyApplication.modeKey = key;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                startActivityForResult(intent, PICK_VIDEO);
            }
        });
    }

    /** A cancelled pick, or one whose path can't be read, opens nothing. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = getPath(data.getData());
            if (path != null) {
                Intent intent = new Intent(this, TrimmerVideoActivity.class);
                // The absolute file path is passed under the "Get_First_Video" extra.
                intent.putExtra("Get_First_Video", path);
                startActivity(intent);
            }
        }
    }

    /** A file: Uri's own path, or the file a MediaStore content: Uri stands for. */
    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested, so index 0 below is the file path. A null cursor or
        // an empty result leaves path null, and onActivityResult then opens nothing.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed inside the null check, whether or not a row was found.
            cursor.close();
        }
        return path;
    }
}
