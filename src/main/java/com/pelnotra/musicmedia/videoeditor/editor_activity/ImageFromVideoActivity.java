/*
 * Plays the video passed as the "filepath" extra and, on Done, has FFmpeg save one JPEG every N
 * seconds, where N is typed into a text field. Done checks N against the video's whole-second
 * length before it builds the command. runFfmpegCommand shows the loading view and the progress
 * percentage from FFmpeg's callbacks, and opens the creations list on success. A Handler-posted
 * runnable keeps the seek bar and time labels in step with playback, and onDestroy deletes the
 * source file once the screen finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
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

public class ImageFromVideoActivity extends BaseActivity {

    private static final String TAG = "ImageFromVideoActivity";
    /**
     * savedPosition is the ms position kept across onPause and onResume. startPosition is the
     * one-time seek target for the first play and stays 0 here.
     */
    private int savedPosition, duration = 0, startPosition = 0;
    private RelativeLayout surfaceLayout;
    public VideoView videoView;
    private ImageView cancelImage, doneImage, playPauseButton;
    private TextView currentTimeText, endTimeText;

    // play pause variables
    private SeekBar seekBar;
    /**
     * Cleared by the first play in togglePlayPause, so the seek to startPosition happens only
     * once.
     */
    private boolean needsSeek = true;
    /**
     * Built on the main thread during construction, so progressRunnable runs where it can update
     * views.
     */
    private final Handler handler = new Handler();

    private String sourcePath;
    private File outputDir;
    private String outputName;
    private File outputFile;
    /**
     * Length of the first file given to setVideoUri; kept once it is non-zero.
     */
    private long fileSize;
    private Uri videoUri;
    FFmpeg ffmpeg;

    /**
     * The interval in whole seconds between saved stills.
     */
    private EditText secondsInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_from_video);
        initFfmpeg();

        AppUtils.displayText = "";

        surfaceLayout = (RelativeLayout) findViewById(R.id.ifv_act_layout_surface_view);
        videoView = (VideoView) findViewById(R.id.ifv_act_video_loader);
        playPauseButton = (ImageView) findViewById(R.id.ifv_act_play_pause);
        cancelImage = (ImageView) findViewById(R.id.ifv_act_video_cancel);
        doneImage = (ImageView) findViewById(R.id.ifv_act_video_done);

        currentTimeText = (TextView) findViewById(R.id.ifv_act_current_time);
        endTimeText = (TextView) findViewById(R.id.ifv_act_end_time);
        secondsInput = (EditText) findViewById(R.id.enter_sec);


        seekBar = (SeekBar) this.findViewById(R.id.ifv_act_preview_seekbar);

        sourcePath = getIntent().getStringExtra("filepath");
        // Also sets AppUtils.videoPath. Playback is requested at once, so the first play/pause tap
        // pauses.
        setVideoUri(Uri.parse(AppUtils.videoPath = sourcePath));
        formatDuration(new File(sourcePath));
        duration = videoView.getDuration();

        //  Creating dir for images taken from the video //
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + getResources().getString(R.string.app_name) + "/" + MyApplication.imageFromVideoLabel + "/");
        // mkdirs creates the app folder and the label folder together when missing.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic update so it does not move the thumb during a drag.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
                // Progress is in ms, because progressRunnable fills the bar from
                // getCurrentPosition and getDuration.
                videoView.seekTo(ImageFromVideoActivity.this.seekBar.getProgress());
                startProgressUpdates();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        doneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // %03d is FFmpeg's image-sequence counter, so the files come out as
                // <millis>001.jpg, <millis>002.jpg and so on.
                outputName = System.currentTimeMillis() + "%03d.jpg";
                outputFile = new File(outputDir, outputName);
                int inputSec;
                try {
                    // Empty or non-numeric text throws here, which shows the toast and returns
                    // before the video is paused.
                    inputSec = Integer.parseInt(secondsInput.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Enter proper screenshort time", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Integer division drops the fraction: 10,500 ms gives 10, so the last part of a
                // second is outside -t.
                int durationSec = videoView.getDuration() / 1000;

                videoView.pause();

                // An interval of 0 or less, or longer than the whole-second duration, is rejected
                // with the same toast. An interval equal to it yields a single still.
                if (inputSec > 0 && durationSec >= inputSec) {


                    // -an drops audio, -r 1/N outputs one frame per N seconds, and -ss 0 -t
                    // durationSec limit the output to the whole-second length. With N = 3 and a 10
                    // s video, that is a still about every 3 s.
                    String cmd[] = {
                            "-y",
                            "-i",
                            sourcePath,
                            "-strict",
                            "experimental",
                            "-an",
                            "-r",
                            "1/" + inputSec,
                            "-ss",
                            "0",
                            "-t",
                            "" + durationSec,
                            outputFile.getAbsolutePath()
                    };
                    runFfmpegCommand(cmd);
                } else {
                    Toast.makeText(getApplicationContext(), "Enter proper screenshort time", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void runFfmpegCommand(final String[] cmd) {
        try {
            // Progress and completion arrive through the ExecuteBinaryResponseHandler callbacks
            // below. A command exception is printed and its message shown.
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + cmd);
                    setLoadingVisible(true);
                }

                // On success the creations list opens with request code 123, which
                // onActivityResult checks.
                @Override
                public void onSuccess(String s) {
                    Log.e(TAG, "onSuccess: " + s);
                    Intent intent = new Intent(ImageFromVideoActivity.this, MyCreationActivity.class);
                    // No extra is passed; the creations list opens on its own.
                    startActivityForResult(intent, 123);
                }

                // Runs after success and failure alike, so it only hides loading.
                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + cmd);
                    setLoadingVisible(false);
                }

                @Override
                public void onProgress(String s) {
                    Log.d(TAG, "Started command : ffmpeg " + cmd);
                    Scanner sc = new Scanner(s);
                    // Matches the digits, colons and dots after "time=" in an FFmpeg progress
                    // line.
                    String time = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]+"), 0);
                    if (time != null) {
                        String[] splitTime = time.split(":");
                        // Skipped while BaseActivity.remainingSeconds is 0, so the percentage
                        // never divides by zero.
                        if (BaseActivity.remainingSeconds != 0) {
                            // Example: time=00:00:05.00 gives 5 s, and with remainingSeconds at 10
                            // the progress is 50.
                            float secondsTime = 3600 * Integer.parseInt(splitTime[0]) + 60 * Integer.parseInt(splitTime[1]) + Float.parseFloat(splitTime[2]);
                            float percentage = secondsTime / BaseActivity.remainingSeconds * 100;
                            updateProgress((int) percentage);
                        }
                    }
                }

                @Override
                public void onFailure(String s) {
                    Log.e(TAG, "onFailure: " + s);
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Reached when FFmpeg is still running an earlier command.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    private void initFfmpeg() {
        try {
            ffmpeg = FFmpeg.getInstance(this);
            // Only the load handler's failure is acted on.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    // A failed load and an unsupported device both end in the same dialog.
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }


    /**
     * Reposts itself every 100 ms until removeCallbacks drops it, which only the seek bar's touch
     * handlers and onDestroy do.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            currentTimeText.setText(AppUtils.formatTime("" + seekBar.getProgress()));
            endTimeText.setText(AppUtils.formatTime("" + videoView.getDuration()));
            handler.postDelayed(this, 100);
        }
    };

    private void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImageFromVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }


    /**
     * Pauses if playing. Otherwise the first play seeks to startPosition, then the icon turns to
     * pause and playback and progress updates start.
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseButton.setImageResource(R.drawable.play);
        } else {
            if (needsSeek) {
                needsSeek = false;
                videoView.seekTo(startPosition);
            }
            playPauseButton.setImageResource(R.drawable.pause);
            startPlayback();
        }
    }

    private void startPlayback() {
        videoView.start();
        startProgressUpdates();
        playPauseButton.setImageResource(R.drawable.pause);
    }


    private void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 100);
    }

    public void setVideoUri(Uri uri) {
        videoUri = uri;
        // Measured only while fileSize is still 0.
        if (fileSize == 0L) {
            File file = new File(videoUri.getPath());
            fileSize = file.length();
        }
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        startPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the creations list closes this screen as well, again with RESULT_OK.
        // Any other result leaves it open for another interval.
        if (requestCode == 123 && resultCode == RESULT_OK) {

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving also deletes the source (in onDestroy), so this screen disposes of the file
        // passed as "filepath" whether or not any images were made.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved before pausing so that onResume can seek back to it.
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the background, playback goes on from savedPosition.
        videoView.seekTo(savedPosition);
    }

    /**
     * Stops the progress updates. The source is the trimmer's copy, kept for another Done until
     * this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // so the source file survives for the new instance.
        if (isFinishing()) {
            new File(sourcePath).delete();
        }
    }

}
