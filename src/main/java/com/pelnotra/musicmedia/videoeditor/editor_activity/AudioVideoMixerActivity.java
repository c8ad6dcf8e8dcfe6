/*
 * Plays a video from the "filepath" extra, lets the user pick a song through SongEditActivity, and
 * has FFmpeg combine the video with that song into a temporary MP4, which then plays in place of
 * the original. The chosen audio path travels through static AppUtils fields. An OK result from
 * the picker starts the mix in onActivityResult, delete clears the pick and reloads the original,
 * and Done needs a pick. Done runs SaveVideoTask, which copies the mixed file into the app's Audio
 * Video Mixer folder off the main thread and opens ShareVideoActivity.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.activity.SongEditActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import utils.AppUtils;

import java.io.File;

public class AudioVideoMixerActivity extends AppCompatActivity {

    private static final String TAG = "AudioVideoMixerActivity";

    public VideoView videoView;
    private Button addMusicButton;
    private ImageView playPauseButton;

    private Uri videoUri;
    private long fileSize;
    /**
     * Set from AppUtils.selectedAudioPath when the song picker returns RESULT_OK; togglePlayback
     * branches on whether it is null.
     */
    private String musicPath;
    private int savedPosition;
    private boolean needsSeek = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView endTimeView;

    private File outputDir;

    /**
     * startPosition is never changed here, so the first play seeks to 0; savedPosition, by
     * contrast, is written in onPause and read in onResume.
     */
    private int startPosition = 0;
    private int videoDuration = 0;

    private RelativeLayout musicInfoLayout;
    private TextView musicNameView;
    private Button changeMusicButton;
    private Button deleteMusicButton;
    /**
     * outputName is the mixed file's name inside outputDir. onBackPressed and the delete button
     * rebuild its path from these two fields, while mixedFile holds the same file for the success
     * handler.
     */
    private String outputName;
    private RelativeLayout surfaceLayout;

    private ImageView cancelButton;
    private ImageView doneButton;
    /**
     * Assigned inside SaveVideoTask, then read again when the share intent is built.
     */
    private File shareDir;

    private ProgressDialog progressDialog;
    private File mixedFile;
    FFmpeg ffmpeg;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_video_mixer);

        initFfmpeg();

        // Clears the shared audio pick, so Done shows its toast until a pick on this screen sets
        // it again.
        AppUtils.selectedAudioPath = "";

        addMusicButton = findViewById(R.id.add_music);
        surfaceLayout = findViewById(R.id.layout_surface_view);
        videoView = findViewById(R.id.video_loader);
        playPauseButton = findViewById(R.id.play_pause);

        musicInfoLayout = findViewById(R.id.music_name_change_delete);
        musicNameView = findViewById(R.id.music_name);
        changeMusicButton = findViewById(R.id.change_music);
        deleteMusicButton = findViewById(R.id.delete_music);

        cancelButton = findViewById(R.id.video_cancel);
        doneButton = findViewById(R.id.video_done);

        currentTimeView = findViewById(R.id.current_time);
        endTimeView = findViewById(R.id.end_time);

        String inputPath = getIntent().getStringExtra("filepath");
        // AppUtils.videoPath keeps the original video, so the delete button can reload it after a
        // mixed file has been playing, and every mix starts from it.
        AppUtils.videoPath = inputPath;
        loadVideo(Uri.parse(inputPath));
        videoDuration = videoView.getDuration();

        seekBar = findViewById(R.id.preview_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                videoView.seekTo(seekBar.getProgress());

                scheduleProgressUpdate();
            }
        });

        addMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.gc();
                Intent musicIntent = new Intent(AudioVideoMixerActivity.this, SongEditActivity.class);
                // Request code 1212 is matched in onActivityResult, where the pick is read back
                // from AppUtils rather than from the result Intent.
                startActivityForResult(musicIntent, 1212);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer m) {
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        deleteMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the path first makes Done refuse again; then the mixed file is removed
                // from disk, the music row is swapped back for the add button, and the original
                // video reloads and autoplays.
                AppUtils.selectedAudioPath = "";
                File file = new File(outputDir + "/" + outputName);
                file.delete();
                musicInfoLayout.setVisibility(View.GONE);
                addMusicButton.setVisibility(View.VISIBLE);
                loadVideo(Uri.parse(AppUtils.videoPath));
            }
        });

        changeMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.gc();
                Intent musicIntent = new Intent(AudioVideoMixerActivity.this, SongEditActivity.class);
                // Same request as the add button, so a new pick mixes the new song with the
                // original video at AppUtils.videoPath.
                startActivityForResult(musicIntent, 1212);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty means no song was picked or the pick was undone, so a toast asks for one
                // instead of saving.
                if (!AppUtils.selectedAudioPath.equalsIgnoreCase("")) {
                    new SaveVideoTask().execute();
                } else {
                    Toast.makeText(AudioVideoMixerActivity.this, "Please select mp3 Song...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * A new dialog is built per command. It is shown in onStart(), fed the raw FFmpeg output in
     * onProgress(String), and dismissed in onFinish(). A mix that fails or is refused undoes the
     * pick as the delete button does, so Done asks for a song again.
     */
    private void runFfmpegCommand(final String[] command) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String message) {
                    Log.e(TAG, "onSuccess: " + message);

                    // The mixed file replaces the preview so the user hears the result before
                    // Done; fileSize keeps the original's value, because loadVideo only measures
                    // while it is 0.
                    loadVideo(Uri.fromFile(mixedFile));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    progressDialog.dismiss();
                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    progressDialog.setMessage("Processing\n" + message);
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "onFailure: " + message);
                    deleteMusicButton.performClick();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            deleteMusicButton.performClick();
        }
    }

    private void initFfmpeg() {
        try {
            ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                // If the device does not support FFmpeg, display Dialog Box
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }

    private void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Whether or not musicPath is set, a tap while playing pauses and returns early. Otherwise the
     * first play after loading seeks once to startPosition, and then playback starts.
     */
    private void togglePlayback() {
        if (musicPath != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                return;
            } else {
                if (needsSeek) {
                    needsSeek = false;
                    videoView.seekTo(startPosition);
                }
            }
        } else {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                return;
            } else {
                if (needsSeek) {
                    needsSeek = false;
                    videoView.seekTo(startPosition);
                }
            }
        }
        playPauseButton.setImageResource(R.drawable.pause);

        startPlayback();
    }

    private void startPlayback() {
        videoView.start();
        scheduleProgressUpdate();
        playPauseButton.setImageResource(R.drawable.pause);
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Reposts itself every 100 ms until onDestroy or a seek-bar drag removes it. Max tracks the
     * duration in ms, so onStopTrackingTouch can hand progress straight to seekTo, and formatTime
     * receives milliseconds as a string.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());

            currentTimeView.setText(AppUtils.formatTime(seekBar.getProgress() + ""));
            endTimeView.setText(AppUtils.formatTime(videoView.getDuration() + ""));
            handler.postDelayed(this, 100); // Update every 100ms
        }
    };

    /**
     * Measures fileSize only while it is 0, so after the first load the original's size is kept;
     * playback and progress updates start at once.
     */
    public void loadVideo(Uri videoUri) {
        this.videoUri = videoUri;
        if (fileSize == 0) {
            File videoFile = new File(this.videoUri.getPath());
            fileSize = videoFile.length();
        }

        videoView.setVideoURI(this.videoUri);
        videoView.requestFocus();

        startPlayback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 123 is the share screen opened by SaveVideoTask. This screen closes only if
        // ShareVideoActivity.shouldFinish is set, whatever the result code.
        if (requestCode == 123) {
            if (ShareVideoActivity.shouldFinish) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == 1212) {
            // Request 1212 is the song picker; any result other than RESULT_OK leaves the current
            // preview and pick as they are.
            if (resultCode == Activity.RESULT_OK) {
                musicPath = AppUtils.selectedAudioPath;
                if (musicPath != null) {
                    // Mixed files are written under <external storage>/Test Directory/, and
                    // SaveVideoTask later copies the chosen one into the app's own folder.
                    outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/Test Directory/");
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                    // A millisecond timestamp gives each mix its own file name.
                    outputName = System.currentTimeMillis() + ".mp4";

                    mixedFile = new File(outputDir, outputName);

                    // Takes the video of the first input and the audio of the second (-map 0:v,
                    // -map 1:a) and copies both without re-encoding (-c copy). With -shortest the
                    // output ends with the shorter stream, so a long song is cut to the video's
                    // length and a short song ends the video early.
                    String[] command = new String[]{"-y", "-i", AppUtils.videoPath, "-i", AppUtils.selectedAudioPath, "-map", "0:v", "-map", "1:a", "-c", "copy", "-shortest", mixedFile.getPath()};

                    // The music row is shown before the command runs; if the mix fails, the delete
                    // click hides it again.
                    musicInfoLayout.setVisibility(View.VISIBLE);
                    addMusicButton.setVisibility(View.GONE);
                    musicNameView.setText(AppUtils.selectedAudioName);
                    runFfmpegCommand(command);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Removes the temporary mixed file before leaving; the copy saved by SaveVideoTask stays,
        // and the caller always gets RESULT_OK.
        File file = new File(outputDir + "/" + outputName);
        file.delete();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved before pausing, so onResume can seek back to the same point.
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the background, playback goes on from savedPosition.
        videoView.seekTo(savedPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Copies the mixed file from outputDir into <external storage>/<app name>/Audio Video Mixer/
     * on a background thread behind a non-cancelable dialog. It then opens ShareVideoActivity on
     * the copy with request code 123.
     */
    private class SaveVideoTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            videoView.pause();
            progressDialog = new ProgressDialog(AudioVideoMixerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait ...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            return saveVideo(strings);
        }

        /**
         * Returns null, so onPostExecute always receives null; the share path is built from
         * shareDir and outputName instead.
         */
        protected String saveVideo(String... strings) {
            shareDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.audioVideoMixerLabel + "/");
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }

            // The share intent below expects the copy at shareDir/outputName, so the file name
            // given here must stay outputName.
            AppUtils.copyFile(outputDir + "", outputName, shareDir + "");
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            openShareScreen(s);
        }

        protected void openShareScreen(String s) {
            super.onPostExecute(s);

            // The dialog is dismissed before the share screen starts; onActivityResult then
            // decides from ShareVideoActivity.shouldFinish whether this screen closes too.
            progressDialog.dismiss();
            Intent intent = new Intent(AudioVideoMixerActivity.this, ShareVideoActivity.class);
            intent.putExtra("filepath", shareDir + "/" + outputName);
            startActivityForResult(intent, 123);
        }
    }
}
