/*
 * Plays the video from the "filepath" extra in a VideoView with play/pause, a draggable seek bar
 * and time labels, and on Done runs ffmpeg to write a copy with both picture and sound reversed.
 * onCreate loads the ffmpeg binary, starts playback, creates the output folder and attaches the
 * listeners. A Handler runnable refreshes the seek bar and labels every 100 ms until it is
 * removed. When the command succeeds, ShareVideoActivity opens under request code 123, and on
 * return this screen finishes only if ShareVideoActivity.shouldFinish is set. When the activity
 * finishes, the input file is deleted.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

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
import com.pelnotra.musicmedia.videoeditor.activity.BaseActivity;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import utils.AppUtils;

import java.io.File;
import java.util.Scanner;

public class ReverseVideoActivity extends BaseActivity {
    private static final String logTag = "ReverseVideoActivity";
    private ImageView cancelButton;
    private ImageView doneButton;
    private int duration = 0;
    private MyApplication application;
    private String filepath;
    private File mediaStorageDir;
    private File outputFile;
    private String outputFileName;
    public VideoView videoView;
    private RelativeLayout surfaceLayout;
    private long fileSize;
    private Uri videoUri;

    private String videoPath;
    /**
     * Seek target in milliseconds for the first play; 0 means the start of the clip.
     */
    private int startSec = 0;

    /**
     * True until the first play press performs the seek to startSec.
     */
    private boolean needsSeek = true;
    private ImageView play_pause;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private SeekBar seekBar;
    /**
     * Bound to the thread that constructs the activity, the UI thread, where the runnable reads
     * the player and updates views.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in initFfmpeg; it remains null only when getInstance throws, which also triggers
     * the dialog that finishes the activity.
     */
    FFmpeg ffmpeg;

    /**
     * Playback position in milliseconds, stored in onPause and used to seek in onResume.
     */
    private int savedPosition;

    /**
     * If FFmpegCommandAlreadyRunningException is thrown, its message is shown. The loading
     * indicator stays as it was.
     */
    private void runCommand(final String[] command) {
        // If a previous command has not finished, execute throws instead of queuing, and the catch
        // below shows the exception message.
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    setLoadingVisible(true);
                    Log.d(ReverseVideoActivity.logTag, "Started command : ffmpeg " + command);
                }

                // Once the output exists, opens ShareVideoActivity with the output path under
                // request code 123, the code onActivityResult checks.
                @Override
                public void onSuccess(String message) {
                    Log.e(ReverseVideoActivity.logTag, "onSuccess: " + message);
                    Intent intent = new Intent(ReverseVideoActivity.this, ShareVideoActivity.class);
                    intent.putExtra("filepath", String.valueOf(outputFile));
                    startActivityForResult(intent, 123);
                }

                // Runs after success and failure alike, so it only hides loading.
                @Override
                public void onFinish() {
                    Log.d(ReverseVideoActivity.logTag, "Finished command : ffmpeg " + command);
                    setLoadingVisible(false);
                }

                @Override
                public void onProgress(String message) {
                    Log.d(ReverseVideoActivity.logTag, "Started command : ffmpeg " + command);
                    // ffmpeg reports its position as time=HH:MM:SS.ss; turned into a percentage of the total length
                    String timeMatch = new Scanner(message).findWithinHorizon("(?<=time=)[\\d:.]+", 0);
                    if (timeMatch != null) {
                        // A time like 00:02:00.00 splits into three parts: hours, minutes, seconds
                        // with a fraction.
                        String[] parts = timeMatch.split(":");
                        // remainingSeconds comes from the superclass and is not assigned here;
                        // zero would make the percentage divide by zero, so no progress is sent
                        // then.
                        if (remainingSeconds != 0) {
                            // The float seconds part makes this a float division. Example: 0*3600
                            // + 2*60 + 0.0 = 120 seconds against remainingSeconds = 240 gives 120
                            // / 240 * 100 = 50, cast to int 50.
                            updateProgress((int) ((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                                    + Float.parseFloat(parts[2])) / remainingSeconds * 100.0F));
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.e(ReverseVideoActivity.logTag, "onFailure: " + message);
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both an FFmpegNotSupportedException thrown here and LoadBinaryResponseHandler's onFailure() show the same dialog, which ends the activity.
     */
    private void initFfmpeg() {
        try {
            // getInstance can throw FFmpegNotSupportedException on unsupported devices, and
            // loadBinary reports a failed load through onFailure.
            this.ffmpeg = FFmpeg.getInstance(this);
            this.ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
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
        // The dialog is not cancelable, so the activity can only be left through OK, which calls
        // finish().
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message)).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).create().show();
    }

    /**
     * Whatever videoPath holds, the behaviour is the same: pause and show the play icon if
     * playing, else perform the one-time seek to startSec and start.
     */
    private void togglePlayPause() {
        if (videoPath == null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                play_pause.setImageResource(R.drawable.play);
                return;
            }
            // needsSeek limits the seek to startSec to the first play; later presses resume from the
            // paused point.
            if (needsSeek) {
                needsSeek = false;
                videoView.seekTo(startSec);
            }
        } else if (videoView.isPlaying()) {
            videoView.pause();
            play_pause.setImageResource(R.drawable.play);
            return;
        } else if (needsSeek) {
            needsSeek = false;
            videoView.seekTo(startSec);
        }
        // Reached only when playback is about to start; startPlayer sets the same icon again.
        play_pause.setImageResource(R.drawable.pause);
        startPlayer();
    }

    /**
     * Every call schedules one more poll in 100 ms, and the runnable keeps rescheduling itself
     * afterwards.
     */
    private void startPlayer() {
        videoView.start();
        handler.postDelayed(runnable, 100);
        play_pause.setImageResource(R.drawable.pause);
    }

    /**
     * The duration is valid only after the player is prepared, so max is refreshed on each tick
     * instead of once. Times are handed to AppUtils.formatTime as millisecond strings.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            tvStartTime.setText(AppUtils.formatTime(seekBar.getProgress() + ""));
            tvEndTime.setText(AppUtils.formatTime(videoView.getDuration() + ""));
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Loads the given URI into the VideoView and starts playing; onCreate calls it with Uri.parse
     * of the plain file path, whose getPath gives that path back.
     */
    public void setVideoSelected(Uri uri) {
        videoUri = uri;
        // The size is measured once; a nonexistent file reports 0, which lets a later call measure
        // again.
        if (fileSize == 0) {
            fileSize = new File(videoUri.getPath()).length();
        }
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        startPlayer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. This screen closes only when ShareVideoActivity.shouldFinish is
        // set.
        if (requestCode == 123 && ShareVideoActivity.shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_video);
        initFfmpeg();
        // Clears the shared AppUtils.displayText and then publishes the input path through the
        // static AppUtils.videoPath.
        AppUtils.displayText = "";
        surfaceLayout = (RelativeLayout) findViewById(R.id.revrse_act_layout_surface_view);
        videoView = (VideoView) findViewById(R.id.revrse_act_video_loader);
        play_pause = (ImageView) findViewById(R.id.revrse_act_play_pause);
        cancelButton = (ImageView) findViewById(R.id.revrse_act_video_cancel);
        doneButton = (ImageView) findViewById(R.id.revrse_act_video_done);
        tvStartTime = (TextView) findViewById(R.id.revrse_act_current_time);
        tvEndTime = (TextView) findViewById(R.id.revrse_act_end_time);
        this.filepath = getIntent().getStringExtra("filepath");
        AppUtils.videoPath = this.filepath;
        // seekBar is still null at this point, but the first poll runs 100 ms later on the UI
        // thread, after onCreate has assigned it.
        setVideoSelected(Uri.parse(this.filepath));
        formatDuration(new File(filepath));
        application = new MyApplication();
        // Taken immediately after setVideoURI, before preparation completes.
        duration = videoView.getDuration();
        seekBar = (SeekBar) findViewById(R.id.revrse_act_preview_seekbar);
        // Output folder is <external storage>/<app name>/<reverse label>/, with mkdirs creating
        // any missing parent folders.
        mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString()
                + "/" + getResources().getString(R.string.app_name) +
                "/" + MyApplication.reverseVideoLabel + "/");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
            }

            // Removing the poll during a drag keeps the runnable from moving the thumb under the
            // finger. On release the player seeks to the chosen millisecond and polling resumes.
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(runnable);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(runnable);
                videoView.seekTo(ReverseVideoActivity.this.seekBar.getProgress());
                handler.postDelayed(runnable, 100);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });

        this.play_pause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name uses the current millisecond count, so repeated Done presses produce
                // separate files.
                outputFileName = System.currentTimeMillis() + ".mp4";
                outputFile = new File(mediaStorageDir, outputFileName);
                // The preview is paused so it is not playing while ffmpeg encodes.
                videoView.pause();
                // -vf reverse reverses the frames, -af areverse reverses the audio, and -preset
                // ultrafast selects the fastest encoder preset.
                String[] command = {"-i", filepath, "-vf", "reverse", "-af",
                        "areverse", "-preset", "ultrafast", outputFile.getAbsolutePath()};
                runCommand(command);
            }
        });


        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();


            }
        });

    }

    protected void onPause() {
        super.onPause();
        // Captured before pause() so the resume step can return to the same point.
        this.savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the background, playback goes on from savedPosition.
        videoView.seekTo(savedPosition);
    }

    /**
     * Stops the polling runnable. The input at filepath is the trimmer's copy, kept for another
     * Done until this screen closes, so only the outputs survive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        // Deletes the input only on a real finish, not when the system destroys the activity for
        // recreation.
        if (isFinishing()) {
            new File(filepath).delete();
        }
    }
}
