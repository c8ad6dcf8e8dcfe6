/*
 * Plays the video passed as the "filepath" extra and re-encodes it through FFmpeg at 2×, 4×, 6× or
 * 8× speed. The four speed buttons only set a pair of filter strings, videoSpeedFilter and
 * audioTempoFilter. Nothing is encoded until Done reads those strings to build the command.
 * runFfmpegCommand drives the loading view and the progress percentage from FFmpeg's callbacks,
 * and on success passes the new file to the share screen. A Handler-posted runnable keeps the seek
 * bar and time labels in step with the VideoView, and onDestroy deletes the source file once the
 * screen finishes.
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
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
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
import java.util.regex.Pattern;

public class FastMotionVideoActivity extends BaseActivity {

    private static final String TAG = "FastMotionVideoActivity";
    /**
     * savedPosition is the playback position in ms taken in onPause and sought back to in
     * onResume. startPosition is where the first play through togglePlayPause seeks, and nothing
     * in this class changes it from 0.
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
     * Built while the activity is constructed on the main thread, so progressRunnable runs on that
     * thread and may touch the views.
     */
    private final Handler handler = new Handler();

    private String sourcePath;
    private File outputDir;
    private String outputName;
    private File outputFile;
    private MyApplication application;
    /**
     * Length of the first file given to setVideoUri; later calls keep it once it is non-zero.
     */
    private long fileSize;
    private Uri videoUri;
    FFmpeg ffmpeg;
    private String videoPath;

    private Button twoMulButton, fourMulButton, sixMulButton, eightMulButton;

    /**
     * The current speed choice as FFmpeg filter text. videoSpeedFilter lacks the "*PTS" that Done
     * appends, and audioTempoFilter is a chain of atempo stages whose factors multiply to the same
     * speed.
     */
    private String videoSpeedFilter, audioTempoFilter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_motion);
        initFfmpeg();

        AppUtils.displayText = "";

        surfaceLayout = (RelativeLayout) findViewById(R.id.fst_mo_act_layout_surface_view);
        videoView = (VideoView) findViewById(R.id.fst_mo_act_video_loader);
        playPauseButton = (ImageView) findViewById(R.id.fst_mo_act_play_pause);
        cancelImage = (ImageView) findViewById(R.id.fst_mo_act_video_cancel);
        doneImage = (ImageView) findViewById(R.id.fst_mo_act_video_done);
        currentTimeText = (TextView) findViewById(R.id.fst_mo_act_current_time);
        endTimeText = (TextView) findViewById(R.id.fst_mo_act_end_time);

        sourcePath = getIntent().getStringExtra("filepath");
        // Also sets the shared AppUtils.videoPath. setVideoUri asks for playback at once, so the
        // preview is already playing when the screen appears and the first play/pause tap pauses
        // it.
        setVideoUri(Uri.parse(AppUtils.videoPath = sourcePath));
        formatDuration(new File(sourcePath));
        application = new MyApplication();
        duration = videoView.getDuration();

        seekBar = (SeekBar) this.findViewById(R.id.fst_mo_act_preview_seekbar);

        // These defaults match the 2× button, which is highlighted below, so Done works without
        // any speed button being tapped.
        videoSpeedFilter = "setpts=0.50";
        audioTempoFilter = "atempo=2.0";

        twoMulButton = (Button) findViewById(R.id.two_mul);
        fourMulButton = (Button) findViewById(R.id.four_mul);
        sixMulButton = (Button) findViewById(R.id.six_mul);
        eightMulButton = (Button) findViewById(R.id.eight_mul);

        twoMulButton.setBackgroundResource(R.drawable.btn_selector);

        // Each speed button stores its filter pair and highlights itself while clearing the other
        // three, so one button shows as selected at a time.
        twoMulButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoSpeedFilter = "setpts=0.5";
                audioTempoFilter = "atempo=2.0";
                twoMulButton.setBackgroundResource(R.drawable.btn_selector);
                fourMulButton.setBackground(null);
                sixMulButton.setBackground(null);
                eightMulButton.setBackground(null);
            }
        });

        fourMulButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoSpeedFilter = "setpts=0.25";
                // Two atempo stages, 2.0 × 2.0 = 4.0, so no single stage goes above 2.0.
                audioTempoFilter = "atempo=2.0,atempo=2.0";
                fourMulButton.setBackgroundResource(R.drawable.btn_selector);
                twoMulButton.setBackground(null);
                sixMulButton.setBackground(null);
                eightMulButton.setBackground(null);
            }
        });
        sixMulButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoSpeedFilter = "setpts=1/6";
                // 2.0 × 2.0 × 1.5 = 6.0, matching setpts=1/6, which FFmpeg evaluates as an
                // expression.
                audioTempoFilter = "atempo=2.0,atempo=2.0,atempo=1.5";
                sixMulButton.setBackgroundResource(R.drawable.btn_selector);
                fourMulButton.setBackground(null);
                twoMulButton.setBackground(null);
                eightMulButton.setBackground(null);
            }
        });
        eightMulButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoSpeedFilter = "setpts=0.125";
                audioTempoFilter = "atempo=2.0,atempo=2.0,atempo=2.0";
                eightMulButton.setBackgroundResource(R.drawable.btn_selector);
                fourMulButton.setBackground(null);
                sixMulButton.setBackground(null);
                twoMulButton.setBackground(null);
            }
        });

        /*  Creating dir for fast motion video  */
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + getResources().getString(R.string.app_name) + "/" + MyApplication.fastMotionVideoLabel + "/");
        // mkdirs creates the app folder and the label folder together when either is missing.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic update so it does not pull the thumb back while the user
                // drags it.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
                // Progress is in milliseconds, because progressRunnable fills the bar from
                // getCurrentPosition and getDuration.
                videoView.seekTo(FastMotionVideoActivity.this.seekBar.getProgress());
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
                // A millisecond timestamp name keeps each Done from replacing an earlier output in
                // the same folder.
                outputName = System.currentTimeMillis() + ".mp4";
                outputFile = new File(outputDir, outputName);
                // Playback is paused before encoding, and nothing in this class resumes it after
                // the encode.
                videoView.pause();

                // With 2x chosen, the filters are "setpts=0.5*PTS" and "atempo=2.0". The audio
                // map is optional, so a source without an audio stream gives a silent output.
                // The output is MPEG-4 at about 2 Mbit/s and 60 fps.
                String cmd[] = {
                        "-y",
                        "-i",
                        sourcePath,
                        "-filter:v",
                        videoSpeedFilter + "*PTS",
                        "-filter:a",
                        audioTempoFilter,
                        "-map",
                        "0:v",
                        "-map",
                        "0:a?",
                        "-b:v",
                        "2097k",
                        "-r",
                        "60",
                        "-vcodec",
                        "mpeg4",
                        outputFile.getAbsolutePath()
                };

                runFfmpegCommand(cmd);

            }
        });


        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as Back.
                onBackPressed();

            }
        });
    }

    /**
     * Runs the command through the ExecuteBinaryResponseHandler callbacks below. A command
     * exception is printed and its message shown, and the loading view is not shown.
     */
    private void runFfmpegCommand(final String[] cmd) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + cmd);
                    setLoadingVisible(true);
                }

                // On success the share screen opens. Request code 123 is the one
                // onActivityResult checks.
                @Override
                public void onSuccess(String s) {
                    Log.e(TAG, "onSuccess: " + s);
                    Intent intent = new Intent(FastMotionVideoActivity.this, ShareVideoActivity.class);
                    // The share screen receives the output path as its own "filepath" extra.
                    intent.putExtra("filepath", String.valueOf(outputFile));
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
                    // FFmpeg progress lines carry "time=HH:MM:SS.ss". The lookbehind matches only
                    // the digits, colons and dots that follow it.
                    String time = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]+"), 0);
                    if (time != null) {
                        String[] splitTime = time.split(":");
                        // When BaseActivity.remainingSeconds is 0, the line is skipped instead of
                        // being divided by zero.
                        if (BaseActivity.remainingSeconds != 0) {
                            // Example: time=00:01:30.50 gives 0 + 60 + 30.5 = 90.5 s, and with
                            // remainingSeconds at 181 the progress is 50.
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
            // Reached when FFmpeg is still busy with an earlier command, for example after a
            // second Done tap during an encode.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    private void initFfmpeg() {
        try {
            // loadBinary reports back through the handler, and only its failure callback is acted
            // on.
            ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    // A failed load and an unsupported device lead to the same dialog, whose OK
                    // closes the screen.
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }


    /**
     * Reposts itself every 100 ms, so once posted it keeps running until removeCallbacks, which
     * drops every pending post of it. Only the seek bar's touch handlers and onDestroy remove it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            // Both labels are formatted from millisecond values passed as strings.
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
                        FastMotionVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }


    /**
     * Both branches do the same thing. A playing video is paused and the icon turns to play.
     * Otherwise the first play seeks to startPosition, then the icon turns to pause and playback
     * and progress updates start.
     */
    private void togglePlayPause() {
        if (videoPath != null) {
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

    /**
     * Starts playback and the progress loop together.
     */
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
        // 123 is the share screen's request. Its result code is not checked; the static
        // ShareVideoActivity.shouldFinish decides whether this screen closes too, and otherwise it
        // stays open for another speed.
        if (requestCode == 123) {

            if (ShareVideoActivity.shouldFinish) {
                setResult(RESULT_OK);
                finish();

            }

        }

    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK. Finishing makes onDestroy delete the source file.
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
        // so the source file is kept for the new instance.
        if (isFinishing()) {
            new File(sourcePath).delete();
        }
    }
}
