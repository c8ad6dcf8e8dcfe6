package com.pelnotra.musicmedia.videoeditor.activity;

import android.support.v7.app.AppCompatActivity;

public class SongEditActivity extends AppCompatActivity {
}
