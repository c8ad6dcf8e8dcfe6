package com.pelnotra.musicmedia.videoeditor.activity;

import android.support.v7.app.AppCompatActivity;

public class ShareVideoActivity extends AppCompatActivity {

    public static boolean shouldFinish;
}
