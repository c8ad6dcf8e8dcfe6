/*
 * Plays the video named by the "filepath" intent extra in a VideoView with play/pause, a seek bar
 * and time labels, and on Done runs ffmpeg to write a copy with the audio track removed. onCreate
 * loads the ffmpeg binary, starts playback, creates the output folder and wires the buttons. A
 * Handler runnable re-polls the player every 100 ms to move the seek bar and the labels, and
 * seek-bar drags pause that polling. runCommand's success callback opens ShareVideoActivity under
 * request code 123, and onActivityResult closes this screen only if
 * ShareVideoActivity.shouldFinish is set. The input file is deleted once the activity is really
 * finishing.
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

public class MuteVideoActivity extends BaseActivity {
    private static final String logTag = "MuteVideoActivity";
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
     * Millisecond offset passed to seekTo on the first play; it is 0 here, so playback starts at
     * the beginning.
     */
    private int startSec = 0;
    private boolean needsSeek = true;
    private ImageView play_pause;
    /**
     * Player position in milliseconds, captured in onPause and restored in onResume.
     */
    private int pausePosition;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private SeekBar seekBar;

    /**
     * Created while the activity is constructed, so the polling runnable runs on that thread's
     * looper, the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in initFfmpeg; if getInstance throws it stays null, and the unsupported dialog ends the
     * screen.
     */
    FFmpeg ffmpeg;

    /**
     * If FFmpegCommandAlreadyRunningException is thrown, its message is shown and the loading state
     * is not changed.
     */
    private void runCommand(final String[] command) {
        // execute throws FFmpegCommandAlreadyRunningException when another command is still
        // running, for example after a quick second press of Done.
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                public void onFailure(String s) {
                    Log.e(MuteVideoActivity.logTag, "onFailure: " + s);
                    setLoadingVisible(false);
                }

                // Opens ShareVideoActivity with the output path under request code 123, which
                // onActivityResult checks.
                public void onSuccess(String s) {
                    Log.e(MuteVideoActivity.logTag, "onSuccess: " + s);
                    Intent intent = new Intent(MuteVideoActivity.this, ShareVideoActivity.class);
                    intent.putExtra("filepath", String.valueOf(outputFile));
                    startActivityForResult(intent, 123);
                }

                public void onStart() {
                    Log.d(MuteVideoActivity.logTag, "Started command : ffmpeg " + command);
                    setLoadingVisible(true);
                }

                public void onProgress(String s) {
                    Log.d(MuteVideoActivity.logTag, "Started command : ffmpeg " + command);
                    // ffmpeg reports its position as time=HH:MM:SS.ss; turned into a percentage of the total length
                    String input = new Scanner(s).findWithinHorizon("(?<=time=)[\\d:.]+", 0);
                    if (input != null) {
                        // For a match like 00:01:30.50, split gives ["00", "01", "30.50"]: hours,
                        // minutes, and seconds with a fraction.
                        String[] out = input.split(":");
                        // remainingSeconds is inherited and not set in this class; the check
                        // avoids dividing by zero.
                        if (remainingSeconds != 0) {
                            // Float.parseFloat makes the sum a float, so the division is not
                            // integer division. Example: 0*3600 + 1*60 + 30.5 = 90.5 seconds, and
                            // with remainingSeconds = 181 that gives 90.5 / 181 * 100 = 50.
                            updateProgress(
                                    (int) ((Integer.parseInt(out[0]) * 3600
                                            + Integer.parseInt(out[1]) * 60
                                            + Float.parseFloat(out[2]))
                                            / remainingSeconds
                                            * 100.0F));
                        }
                    }
                }

                // Runs after success and failure alike, so it only hides loading.
                public void onFinish() {
                    Log.d(MuteVideoActivity.logTag, "Finished command : ffmpeg " + command);
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both an FFmpegNotSupportedException thrown here and LoadBinaryResponseHandler's onFailure() lead to the same dialog, which ends the activity.
     */
    private void initFfmpeg() {
        try {
            // The library loads its binary through loadBinary, and only its failure callback is
            // handled here.
            this.ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                public void onFailure() {
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }

    private void showUnsupportedDialog() {
        // setCancelable(false) keeps back and outside taps from dismissing the dialog, so OK,
        // which finishes the activity, is the only way out.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.device_not_supported)).setMessage(getString(R.string.device_not_supported_message)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    /**
     * Both branches act the same way: if the video is playing, pause it and show the play icon;
     * otherwise seek to startSec once, then start playback.
     */
    private void togglePlayPause() {
        if (videoPath == null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                play_pause.setImageResource(R.drawable.play);
                return;
            }
            // needsSeek makes the seek to startSec happen on the first play only; later presses resume
            // from where playback was paused.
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
        // Reached only when the video was not playing.
        play_pause.setImageResource(R.drawable.pause);
        startPlayer();
    }

    /**
     * Each call posts another poll 100 ms ahead. The runnable then reschedules itself until
     * removeCallbacks stops it.
     */
    private void startPlayer() {
        videoView.start();
        handler.postDelayed(runnable, 100);
        play_pause.setImageResource(R.drawable.pause);
    }

    /**
     * setMax is repeated on every tick because getDuration is only known once the player is
     * prepared. AppUtils.formatTime receives the millisecond count as a string.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            tvStartTime.setText(AppUtils.formatTime(seekBar.getProgress() +""));
            tvEndTime.setText(AppUtils.formatTime(videoView.getDuration() +""));
            handler.postDelayed(this, 100);
        }
    };


    /**
     * Called from onCreate with the parsed file path. It records the file size, loads the video
     * and starts playback with polling.
     */
    public void setVideoSelected(Uri uri) {
        videoUri = uri;
        // fileSize is read only the first time; for a missing file File.length() returns 0, so it
        // would be read again on a later call.
        if (fileSize == 0) {
            fileSize = new File(videoUri.getPath()).length();
        }
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        startPlayer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; this screen closes only when ShareVideoActivity.shouldFinish is
        // set, and otherwise stays open for another edit.
        if (requestCode == 123 && ShareVideoActivity.shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_video);
        initFfmpeg();
        // Resets the shared AppUtils.displayText, and the next line stores the input path in the
        // shared AppUtils.videoPath.
        AppUtils.displayText = "";
        surfaceLayout = (RelativeLayout) findViewById(R.id.mute_vid_act_layout_surface_view);
        videoView = (VideoView) findViewById(R.id.mute_vid_act_video_loader);
        play_pause = (ImageView) findViewById(R.id.mute_vid_act_play_pause);
        cancelButton = (ImageView) findViewById(R.id.mute_vid_act_video_cancel);
        doneButton = (ImageView) findViewById(R.id.mute_vid_act_video_done);

        tvStartTime = (TextView) findViewById(R.id.mute_vid_act_current_time);
        tvEndTime = (TextView) findViewById(R.id.mute_vid_act_end_time);
        this.filepath = getIntent().getStringExtra("filepath");
        AppUtils.videoPath = this.filepath;
        // This starts polling before seekBar is assigned below. That is still fine because the
        // poll runs 100 ms later, after onCreate has returned on the same thread.
        setVideoSelected(Uri.parse(this.filepath));
        formatDuration(new File(filepath));

        application = new MyApplication();

        // Read right after setVideoURI, before the player has been prepared.
        duration = videoView.getDuration();
        seekBar = (SeekBar) findViewById(R.id.mute_vid_act_preview_seekbar);
        // Output folder: <external storage>/<app name>/<mute label>/, created if missing.
        mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.muteVideoLabel + "/");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Polling is stopped while the thumb is dragged so the runnable does not overwrite
                // the user's position. The seek happens only on release, and then polling
                // restarts.
                handler.removeCallbacks(runnable);
                videoView.seekTo(MuteVideoActivity.this.seekBar.getProgress());
                handler.postDelayed(runnable, 100);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });

        this.play_pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is the current time in milliseconds, so each Done writes a new file
                // rather than replacing the previous output.
                outputFileName = System.currentTimeMillis() + ".mp4";
                outputFile = new File(mediaStorageDir, outputFileName);
                videoView.pause();
                // -y overwrites without prompting, -an drops all audio streams, and video is
                // written to the output path.
                String[] command = {"-y", "-i", filepath, "-an", outputFile.getAbsolutePath()};
                runCommand(command);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();


            }
        });

    }

    protected void onPause() {
        super.onPause();
        // Saved before pausing, so onResume can seek back to the same millisecond.
        this.pausePosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the background, playback goes on from pausePosition.
        videoView.seekTo(pausePosition);
    }

    /**
     * Stops the polling runnable. The input at filepath is the trimmer's copy, kept for another
     * Done until this screen closes, so only the outputs survive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        // isFinishing is false when the activity is destroyed only for recreation, such as a
        // rotation, so the input survives that case.
        if (isFinishing()) {
            new File(filepath).delete();
        }
    }

}
