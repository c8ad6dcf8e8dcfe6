/*
 * Creates one fragment per tab, once, in onCreate and binds each to its button. The same fragment
 * instance is therefore swapped into my_creation_container on every tap of that tab.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.fragment.CompressVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.CutVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.ImageFromVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.ReverseVideoFragment;
import com.pelnotra.musicmedia.videoeditor.fragment.SlowMotionVideoFragment;

/**
 * The saved outputs, one tab a category: a row of buttons, each showing its fragment's list.
 * Back returns RESULT_OK, so ImageFromVideoActivity and AudioFromVideoActivity, which open this
 * screen when they finish, close too.
 */
public class MyCreationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        addTab(R.id.compress_tab, new CompressVideoFragment());
        addTab(R.id.cut_tab, new CutVideoFragment());
        addTab(R.id.image_from_video_tab, new ImageFromVideoFragment());
        addTab(R.id.slow_motion_tab, new SlowMotionVideoFragment());
        addTab(R.id.reverse_tab, new ReverseVideoFragment());
        // performClick runs the tab's own listener, so the first list appears through the same
        // transaction a user tap would run.
        findViewById(R.id.compress_tab).performClick();
    }

    private void addTab(int buttonId, final Fragment fragment) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing with the same instance rebuilds its view each time the tab is chosen
                // again, and each list fragment rescans its folder in onCreateView. commit
                // schedules the transaction rather than running it at once.
                getSupportFragmentManager().beginTransaction().replace(R.id.my_creation_container, fragment).commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
