/*
 * On creation, recursively scans the whole external storage tree for .mp3 files on the main thread
 * and lists their file names. A tap stores the chosen file's path and name in AppUtils, then
 * finishes with RESULT_OK. songs and the displayed names are built in the same order, so a list
 * position indexes songs directly.
 */
package com.pelnotra.musicmedia.videoeditor.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.musicmedia.videoeditor.R;

import utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The song list: every .mp3 file on external storage, by name. A pick is handed on through
 * AppUtils.selectedAudioPath and selectedAudioName, which AudioVideoMixerActivity reads on
 * RESULT_OK.
 */
public class SongEditActivity extends AppCompatActivity {

    /**
     * Filled once by loadSongs. Its order follows listFiles and the recursion, and it is also the
     * order shown on screen.
     */
    private ArrayList<File> songs = new ArrayList<>();

    /**
     * Walks the folder and its subfolders; an unreadable folder adds nothing.
     */
    private void loadSongs(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                loadSongs(file);
            } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                songs.add(file);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_edit);
        // The list is built only after this scan finishes, so the screen waits for it.
        loadSongs(Environment.getExternalStorageDirectory());

        ArrayList<String> names = new ArrayList<>();
        for (File song : songs) {
            names.add(song.getName());
        }
        ListView songList = (ListView) findViewById(R.id.song_list);
        songList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.selectedAudioPath = songs.get(position).getPath();
                AppUtils.selectedAudioName = songs.get(position).getName();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView noSongText = (TextView) findViewById(R.id.no_song_text);
        // The empty text shows only when no .mp3 was found; the list is still set, just with no
        // rows.
        noSongText.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
