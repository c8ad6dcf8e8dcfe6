package com.pelnotra.musicmedia.videoeditor.activity;

import android.support.v7.app.AppCompatActivity;

public class MyCreationActivity extends AppCompatActivity {
}
