/*
 * Shows a video with play/pause and a seek bar, lets the user pick a 2x, 4x, 6x or 8x slowdown,
 * and on Done runs an FFmpeg command that writes a slowed copy into an app folder on external
 * storage. onCreate loads the FFmpeg binary, starts playing the path from the "filepath" extra and
 * wires the buttons. The chosen factor lives in the speedFilter and tempoFilter fields, which the
 * Done handler reads. progressRunnable, posted on the shared handler every 100 ms, keeps the seek
 * bar and time labels in step with playback. A successful run opens the share screen, and its
 * result decides whether this screen finishes too.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.activity.BaseActivity;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import utils.AppUtils;

import java.io.File;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SlowMotionVideoActivity extends BaseActivity {

    private static final String TAG = CompressVideoActivity.class.getSimpleName();
    public VideoView videoView;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, endTimeView;
    private RelativeLayout surfaceLayout;
    private ImageView cancelButton, doneButton;
    private int duration = 0, seekPosition = 0;
    /**
     * True until the first togglePlayback call that starts playback, which seeks to seekPosition
     * once and clears it.
     */
    private boolean firstPlay = true;
    private String path;
    private Uri videoUri;
    private final Handler handler = new Handler();
    /**
     * Playback position in milliseconds, captured in onPause and sought back to in onResume.
     */
    private int savedPosition;
    private File outputFile;
    private String outputName;
    private File outputDir;
    private Button twoTimesButton, fourTimesButton, sixTimesButton, eightTimesButton;
    private String filePath;
    /**
     * Size in bytes of the loaded video, read in loadVideo only while it is still 0.
     */
    private long fileSize;
    private MyApplication app;
    FFmpeg ffmpeg;
    /**
     * Filters for the chosen factor, set together by each factor button; Done appends "*PTS" to
     * speedFilter, so speedFilter must end in a number.
     */
    private String speedFilter;
    private String tempoFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slow);

        // Loads the binary first, so that by the time Done can run a command the binary is ready
        // or the unsupported dialog has been shown.
        loadFfmpeg();
        AppUtils.displayText = "";

        surfaceLayout = (RelativeLayout) findViewById(R.id.slow_act_layout_surface_view);
        videoView = (VideoView) findViewById(R.id.slow_act_video_loader);
        playPauseButton = (ImageView) findViewById(R.id.slow_act_play_pause);

        cancelButton = (ImageView) findViewById(R.id.slow_act_video_cancel);
        doneButton = (ImageView) findViewById(R.id.slow_act_video_done);

        currentTimeView = (TextView) findViewById(R.id.slow_act_current_time);
        endTimeView = (TextView) findViewById(R.id.slow_act_end_time);

        filePath = getIntent().getStringExtra("filepath");
        // Also stored in the shared AppUtils.videoPath, and the video is loaded from that copy.
        AppUtils.videoPath = filePath;

        loadVideo(Uri.parse(AppUtils.videoPath));
        formatDuration(new File(filePath));

        app = new MyApplication();
        duration = videoView.getDuration();

        seekBar = (SeekBar) findViewById(R.id.slow_act_preview_seekbar);

        twoTimesButton = (Button) findViewById(R.id.slow_two_mul);
        fourTimesButton = (Button) findViewById(R.id.slow_four_mul);
        sixTimesButton = (Button) findViewById(R.id.slow_six_mul);
        eightTimesButton = (Button) findViewById(R.id.slow_eight_mul);

        // 2x is the default, and its button is highlighted below to match.
        speedFilter = "setpts=2.0";
        tempoFilter = "atempo=0.5";

        twoTimesButton.setBackgroundResource(R.drawable.btn_selector);
        twoTimesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speedFilter = "setpts=2.0";
                tempoFilter = "atempo=0.5";
                twoTimesButton.setBackgroundResource(R.drawable.btn_selector);
                fourTimesButton.setBackground(null);
                sixTimesButton.setBackground(null);
                eightTimesButton.setBackground(null);
            }
        });

        fourTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedFilter = "setpts=4.0";
                // Each atempo stage here is 0.5 or more, so the factor comes from chaining: 0.5 ×
                // 0.5 = 0.25, which keeps the audio as long as video stretched 4x.
                tempoFilter = "atempo=0.5,atempo=0.5";
                fourTimesButton.setBackgroundResource(R.drawable.btn_selector);
                twoTimesButton.setBackground(null);
                sixTimesButton.setBackground(null);
                eightTimesButton.setBackground(null);
            }
        });

        sixTimesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speedFilter = "setpts=6.0";
                // 0.5 × 0.5 × 0.666667 ≈ 0.1667, about 1/6, which matches setpts=6.0.
                tempoFilter = "atempo=0.5,atempo=0.5,atempo=0.666667";
                sixTimesButton.setBackgroundResource(R.drawable.btn_selector);
                fourTimesButton.setBackground(null);
                twoTimesButton.setBackground(null);
                eightTimesButton.setBackground(null);
            }
        });

        eightTimesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speedFilter = "setpts=8.0";
                // 0.5 × 0.5 × 0.5 = 0.125, which is 1/8 and matches setpts=8.0.
                tempoFilter = "atempo=0.5,atempo=0.5,atempo=0.5";
                eightTimesButton.setBackgroundResource(R.drawable.btn_selector);
                fourTimesButton.setBackground(null);
                sixTimesButton.setBackground(null);
                twoTimesButton.setBackground(null);
            }
        });

        // Create Output Dir
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.slowMotionVideoLabel + "/");
        // Made only if missing; the output of each Done lands in this folder.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the updater while the thumb is dragged, so the 100 ms updater does not
                // pull the thumb back to the playing position.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
                // Progress is in milliseconds because progressRunnable sets max to the video
                // duration, so it maps straight onto seekTo.
                videoView.seekTo(SlowMotionVideoActivity.this.seekBar.getProgress());
                scheduleProgressUpdate();

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Named by the current time in milliseconds, so each run writes a new file.
                outputName = System.currentTimeMillis() + ".mp4";
                outputFile = new File(outputDir, outputName);
                // Pauses the preview while FFmpeg works.
                videoView.pause();
                // At 2x the filters are "setpts=2.0*PTS" and "atempo=0.5". The audio map is
                // optional, so an input with no audio stream gives a silent output.
                String[] complexCommand = {"-y", "-i", filePath, "-filter:v", speedFilter + "*PTS", "-filter:a", tempoFilter, "-map", "0:v", "-map", "0:a?", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputFile.getAbsolutePath()};
                // The output is re-encoded with the mpeg4 encoder at 60 fps and a video bitrate of
                // about 2 Mbit/s.
                runFfmpeg(complexCommand);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel follows the same path as Back and also returns RESULT_OK.
                onBackPressed();
            }
        });
    }

    /**
     * Runs the command on the shared FFmpeg instance; a command the library refuses up front is
     * logged and its message shown.
     */
    private void runFfmpeg(final String[] command) {
        try {
            // The handler's callbacks drive the loading view and open the share screen; onFinish
            // follows both onSuccess and onFailure.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    setLoadingVisible(true);
                }

                @Override
                public void onSuccess(String message) {
                    Log.e(TAG, "onSuccess: " + message);

                    Intent intent = new Intent(SlowMotionVideoActivity.this, ShareVideoActivity.class);
                    // outputFile is the field set by the latest Done click.
                    intent.putExtra("filepath", outputFile + "");
                    // Request code 123 is the one that onActivityResult checks.
                    startActivityForResult(intent, 123);
                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg " + command);

                    String mDuration = null;

                    Scanner mScanner = new Scanner(message);

                    // The lookbehind grabs the clock after "time=" in an FFmpeg progress line, for
                    // example "00:01:30.50".
                    String regExpression = "(?<=time=)[\\d:.]+";
                    mDuration = mScanner.findWithinHorizon(Pattern.compile(regExpression), 0);

                    if (mDuration != null) {

                        String[] value = mDuration.split(":");

                        // Skipped while remainingSeconds is 0, so there is never a division by
                        // zero.
                        if (remainingSeconds != 0) {

                            // Hours, minutes and seconds become elapsed seconds, then a percentage
                            // of remainingSeconds: 00:01:30.50 with remainingSeconds 181 gives
                            // 90.5 / 181 × 100 = 50.
                            int progress = (int) ((3600 * Integer.parseInt(value[0]) + 60 * Integer.parseInt(value[1]) + Float.parseFloat(value[2])) / remainingSeconds * 100);

                            updateProgress(progress);
                        }

                    }
                }

                // Runs after success and failure alike, so it only hides loading.
                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    setLoadingVisible(false);
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "onFailure: " + message);
                    // Only the loading view changes here; FFmpeg's message goes to the log alone.
                    setLoadingVisible(false);

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Thrown when another command is still running on the shared instance; the message
            // appears as a toast.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void loadFfmpeg() {
        try {
            // getInstance gives the library's shared instance; of loadBinary's outcomes only
            // failure is handled, and it shows the dialog.
            ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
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
        // Not cancelable, so OK, which finishes the screen, is the only way to close it.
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
     * When the video is playing, pauses it and shows the play icon. Otherwise seeks to
     * seekPosition on the very first start only, then switches to the pause icon and plays.
     */
    private void togglePlayback() {
        if (path != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                return;
            } else {
                if (firstPlay) {
                    firstPlay = false;
                    videoView.seekTo(seekPosition);
                }
            }
        } else {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                return;
            } else {
                if (firstPlay) {
                    firstPlay = false;
                    videoView.seekTo(seekPosition);
                }
            }
        }
        playPauseButton.setImageResource(R.drawable.pause);
        startPlayback();
    }

    /**
     * Starts the video and posts the 100 ms seek bar updater.
     */
    private void startPlayback() {
        videoView.start();
        scheduleProgressUpdate();
        playPauseButton.setImageResource(R.drawable.pause);
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Reposts itself every 100 ms until removed; here it is removed while the seek bar is being
     * dragged and when the screen is destroyed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Position and duration are in milliseconds; setting max on each tick corrects it once
            // the duration is known.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            // Update timers
            currentTimeView.setText(AppUtils.formatTime(seekBar.getProgress() + ""));
            endTimeView.setText(AppUtils.formatTime(videoView.getDuration() + ""));

            handler.postDelayed(this, 100);

        }
    };

    public void loadVideo(Uri videoUri) {

        this.videoUri = videoUri;

        if (fileSize == 0) {
            // getPath gives the file path because the Uri came from Uri.parse of a plain path.
            fileSize = new File(this.videoUri.getPath()).length();
        }

        videoView.setVideoURI(this.videoUri);
        videoView.requestFocus();
        // Playback starts as soon as the video is set, without a tap.
        startPlayback();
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

    /**
     * Stops the updater. The input is the trimmer's copy, kept for another Done until this screen
     * closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        if (isFinishing()) {
            // Deleted only when the screen is really closing, not when it is being recreated.
            new File(filePath).delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 123 is the share screen's request; the static ShareVideoActivity.shouldFinish flag
        // decides whether this screen closes too and reports RESULT_OK to its caller.
        if (requestCode == 123) {
            if (ShareVideoActivity.shouldFinish) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK as well, the same as a finished share.
        setResult(RESULT_OK);
        finish();
    }

}
