package com.pelnotra.musicmedia.videoeditor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.pelnotra.musicmedia.videoeditor.R;

import java.io.File;

/**
 * Shows and plays an editor's result ("filepath"), shares it, and its Home closes the editor chain
 * behind it: the editors and the trimmer read shouldFinish on return from request 123.
 */
public class ShareVideoActivity extends AppCompatActivity {

    /**
     * Set only by Home; each share screen starts with it false, so Back returns to the editor.
     */
    public static boolean shouldFinish;
    private String filepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_video);
        shouldFinish = false;
        filepath = getIntent().getStringExtra("filepath");

        VideoView videoView = (VideoView) findViewById(R.id.share_video_view);
        videoView.setVideoPath(filepath);
        videoView.start();

        Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
                startActivity(Intent.createChooser(shareIntent, "Share Video using"));
            }
        });

        Button homeButton = (Button) findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldFinish = true;
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
