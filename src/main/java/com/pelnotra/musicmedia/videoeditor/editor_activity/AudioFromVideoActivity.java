/*
 * Previews a video passed in the "filepath" extra and, on Done, has FFmpeg pull its audio into a
 * new MP3 file. onCreate loads FFmpeg, starts playback at once and wires the seek bar, play/pause,
 * Done and cancel controls. progressUpdater keeps the seek bar and time labels in step with the
 * VideoView through the shared Handler. Done pauses playback and hands runFfmpegCommand a command
 * that writes into a per-screen folder. Success opens MyCreationActivity, and an OK result from it
 * is passed back to this screen's caller as this screen finishes.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.pelnotra.musicmedia.videoeditor.activity.BaseActivity;
import com.pelnotra.musicmedia.videoeditor.activity.MyCreationActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import utils.AppUtils;

import java.io.File;
import java.util.Scanner;
import java.util.regex.Pattern;

public class AudioFromVideoActivity extends BaseActivity {

    private static final String TAG = "AudioFromVideoActivity";
    private String outputName;

    public VideoView videoView;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private TextView currentTimeView;
    private TextView endTimeView;

    private Uri videoUri;
    private long fileSize;
    private String inputPath;
    /**
     * savedPosition is the last pause point, and needsSeek limits togglePlayback to a single seek
     * to it, on the first play after loading.
     */
    private int savedPosition = 0;
    private boolean needsSeek = true;

    private ImageView cancelButton;
    private ImageView doneButton;

    /**
     * Created on the main thread, so the runnables it posts run on the UI thread and may touch
     * views.
     */
    private final Handler handler = new Handler();

    FFmpeg ffmpeg;

    private File outputDir, outputFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_from_video);

        initFfmpeg();

        // Clears the audio path shared through AppUtils, so a pick left over from another screen
        // is not carried into this one.
        AppUtils.selectedAudioPath = "";

        videoView = findViewById(R.id.afv_act_video_loader);
        playPauseButton = findViewById(R.id.afv_act_play_pause);

        cancelButton = findViewById(R.id.afv_act_video_cancel);
        doneButton = findViewById(R.id.afv_act_video_done);

        currentTimeView = findViewById(R.id.afv_act_current_time);
        endTimeView = findViewById(R.id.afv_act_end_time);

        inputPath = getIntent().getStringExtra("filepath");
        // Published to the shared AppUtils.videoPath; this screen itself uses the inputPath field
        // for the FFmpeg command and for the delete in onDestroy.
        AppUtils.videoPath = inputPath;
        loadVideo(Uri.parse(inputPath));

        seekBar = findViewById(R.id.afv_act_preview_seekbar);

        formatDuration(new File(inputPath));

        // Output goes to <external storage>/<app name>/Audio From Video/; mkdirs also creates any
        // missing parent folders.
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.audioFromVideoLabel + "/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timed updates while the user drags, so the timer does not move the
                // thumb under the finger.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because max is the duration, so it goes straight to
                // seekTo; updates resume only after the seek.
                handler.removeCallbacks(progressUpdater);
                videoView.seekTo(seekBar.getProgress());

                scheduleProgressUpdate();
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

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is the current time in milliseconds, so each Done writes a new file
                // instead of reusing the last one.
                outputName = System.currentTimeMillis() + ".mp3";
                outputFile = new File(outputDir, outputName);

                videoView.pause();

                // -y overwrites an existing output, -vn drops the video stream, and the audio is
                // encoded as MP3 at 44100 Hz, two channels, 256 kbit/s.
                String[] command = new String[]{"-y", "-i", inputPath, "-vn", "-ar", "44100", "-ac", "2", "-b:a", "256k", "-f", "mp3", outputFile.getAbsolutePath()};

                runFfmpegCommand(command);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void runFfmpegCommand(final String[] command) {
        try {
            // execute runs the command asynchronously and reports through this handler; starting a
            // command while one is running throws FFmpegCommandAlreadyRunningException, which is
            // shown to the user as a toast.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    setLoadingVisible(true);
                }

                // On success MyCreationActivity opens; request code 123 is matched in
                // onActivityResult.
                @Override
                public void onSuccess(String message) {
                    Log.e(TAG, "onSuccess: " + message);
                    Intent intent = new Intent(AudioFromVideoActivity.this, MyCreationActivity.class);
                    startActivityForResult(intent, 123);
                }

                // Runs after success and failure alike, so it only hides loading.
                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    setLoadingVisible(false);
                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    Scanner sc = new Scanner(message);
                    String m = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]+"), 0);
                    if (m != null) {
                        String[] units = m.split(":");
                        // The regex takes the value after "time=" in an FFmpeg status line, and
                        // the percentage comes from elapsed seconds over remainingSeconds; the
                        // update is skipped when remainingSeconds is 0, so there is no division by
                        // zero. Example: "time=00:01:30.50" splits into 00, 01 and 30.50, giving
                        // 0*3600 + 1*60 + 30.5 = 90.5 s, and with remainingSeconds 181 the
                        // progress is 90.5 / 181 * 100 = 50.
                        if (remainingSeconds != 0) {
                            int progress = (int) ((Integer.parseInt(units[0]) * 3600 + Integer.parseInt(units[1]) * 60 + Float.parseFloat(units[2])) / remainingSeconds * 100);
                            updateProgress(progress);
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "onFailure: " + message);
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The handler only overrides onFailure(), which shows the unsupported dialog; an
     * FFmpegNotSupportedException leads to the same dialog.
     */
    private void initFfmpeg() {
        try {
            // getInstance returns the library's FFmpeg object and loadBinary runs asynchronously,
            // so the unsupported dialog can appear after the screen is already showing.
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

    /**
     * Not cancelable, so the only way out is OK, which finishes the screen.
     */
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

    private void togglePlayback() {
        // Pausing records the current position in savedPosition and switches the button icon back
        // to play.
        if (videoView.isPlaying()) {
            videoView.pause();
            savedPosition = videoView.getCurrentPosition();
            playPauseButton.setImageResource(R.drawable.play);
        } else {
            // Seeks to savedPosition, where the autoplayed video was paused, on the first play
            // only; later plays resume where the video was paused.
            if (needsSeek) {
                needsSeek = false;
                videoView.seekTo(savedPosition);
            }
            playPauseButton.setImageResource(R.drawable.pause);
            startPlayback();
        }
    }

    /**
     * Serves both the autoplay in loadVideo and play taps; each call posts progressUpdater to run
     * after 100 ms.
     */
    private void startPlayback() {
        videoView.start();
        scheduleProgressUpdate();
        playPauseButton.setImageResource(R.drawable.pause);
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Reposts itself every 100 ms; the seek bar listener and onDestroy remove it. Max is the duration in
     * ms, so progress and seekTo use the same units.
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
     * fileSize is read from disk only while it is still 0, so the first loaded file sets it, and a
     * missing or empty file leaves 0 to be measured again on the next call. Playback is requested
     * right away, without waiting for a tap.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 123, the MyCreationActivity launch, is handled; on any other outcome
        // this screen stays open for another Done.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller, whether or not any audio was extracted.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        videoView.pause();
    }

    /**
     * Stops the progress updates. The input is the trimmer's copy, kept for another Done until
     * this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        if (isFinishing()) {
            new File(inputPath).delete();
        }
    }
}
