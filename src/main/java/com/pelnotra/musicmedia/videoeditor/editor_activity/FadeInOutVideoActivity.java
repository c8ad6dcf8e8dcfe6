/*
 * Previews the video named by the launching Intent's "filepath" extra and writes a copy whose
 * picture fades in at the start and out at the end. onCreate loads and plays the file. A Handler
 * runnable refreshes the seek bar and time labels every 100 ms until a drag or onDestroy removes
 * it. Done pauses playback and builds the fade command from the VideoView's duration at that
 * moment. runFfmpegCommand's callbacks then toggle the loading overlay and pass the output path to
 * ShareVideoActivity. A finishing close deletes the input file.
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

public class FadeInOutVideoActivity extends BaseActivity {

    private static final String TAG = "FadeInOutVideoActivity";
    private TextView endTimeView;
    private SeekBar seekBar;
    public VideoView videoView;
    private ImageView cancelView;
    private ImageView doneView;
    private ImageView playPauseView;
    private RelativeLayout layoutView;
    private TextView currentTimeView;
    private Uri videoUri;
    private long fileSize;
    FFmpeg ffmpeg;
    private String filePath;
    /**
     * Set on each Done press, and onSuccess hands outputFile to the share screen. No path in this
     * class deletes these outputs.
     */
    private String outputFileName;
    private File outputFile;
    private File outputDir;
    private boolean pendingSeek = true;
    /**
     * The first play after loading seeks here once, guarded by pendingSeek; nothing in this class
     * changes it from 0.
     */
    private int seekPosition = 0;
    private int duration = 0;
    /**
     * Created while the activity is built on the main thread, so the runnable's view updates run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Playback position saved by onPause and sought back to by onResume.
     */
    private int lastPosition;
    private MyApplication myApp;

    /**
     * Reposts itself every 100 ms until removed. The max is reset on each tick so that the bar's
     * range follows the video once its length is known.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            currentTimeView.setText(AppUtils.formatTime("" + seekBar.getProgress()));
            endTimeView.setText(AppUtils.formatTime("" + videoView.getDuration()));
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Runs command asynchronously on the shared FFmpeg instance. A call made while a job is still
     * running throws, and the new command is only reported in a toast.
     */
    private void runFfmpegCommand(final String command[]) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart()
                {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    setLoadingVisible(true);
                }
                @Override
                public void onSuccess(String output) {
                    Log.e(TAG, "onSuccess: "+output);
                    // Opens the share screen under request code 123, which onActivityResult
                    // checks.
                    Intent intent = new Intent(FadeInOutVideoActivity.this, ShareVideoActivity.class);
                    intent.putExtra("filepath", String.valueOf(outputFile));
                    startActivityForResult(intent, 123);
                }
                @Override
                public void onFinish() {
                    // Runs after success and failure alike, so it only hides loading.
                    Log.d(TAG,"Finished command : ffmpeg "+command);
                    setLoadingVisible(false);
                }
                @Override
                public void onProgress(String message) {
                    Log.d(TAG,"Started command : ffmpeg " + command);
                    // Read the elapsed "time=" value from the ffmpeg output and turn it into a percentage
                    String pattern = "(?<=time=)[\\d:.]+";
                    // The lookbehind takes the digits, colons and dots after "time=", so
                    // "time=00:00:12.00" yields "00:00:12.00". Lines without it give null and are
                    // skipped.
                    String timeInString = new Scanner(message).findWithinHorizon(Pattern.compile(pattern), 0);
                    if(timeInString != null) {
                        String[] splits = timeInString.split(":");
                        if(BaseActivity.remainingSeconds != 0) {
                            // Converts the parts to seconds over the shared
                            // BaseActivity.remainingSeconds: 0*3600 + 0*60 + 12.0 = 12, and 12
                            // over 48 gives 25 percent. A zero denominator skips the update.
                            float progress = (Integer.parseInt(splits[0]) * 3600 + Integer.parseInt(splits[1]) * 60 + Float.parseFloat(splits[2])) / BaseActivity.remainingSeconds * 100;
                            updateProgress((int)progress);
                        }
                    }
                }
                @Override
                public void onFailure(String error) {
                    Log.e(TAG,"onFailure: "+ error);
                    // On failure no share screen opens, so the user stays here and can press Done
                    // again.
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gets the library's single FFmpeg instance and loads its binary. A load failure and an
     * unsupported device both end in the blocking dialog.
     */
    private void initFfmpeg() {
        try {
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
    /**
     * Not cancelable, so OK, which finishes the screen, is the only way out.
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
                        FadeInOutVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Pausing leaves the runnable posted, so the bar keeps showing the paused position.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseView.setImageResource(R.drawable.play);
        } else {
            if (pendingSeek) {
                pendingSeek = false;
                videoView.seekTo(seekPosition);
            }
            playPauseView.setImageResource(R.drawable.pause);
            startPlayback();
        }
    }

    private void startPlayback() {
        videoView.start();
        scheduleProgressUpdate();
        playPauseView.setImageResource(R.drawable.pause);
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * fileSize is measured only while it is still 0. Playback starts at once, before the player
     * has reported that it is prepared.
     */
    public void loadVideo(Uri videoUri) {
        this.videoUri = videoUri;
        if (fileSize == 0) {
            File file = new File(this.videoUri.getPath());
            fileSize = file.length();
        }
        videoView.setVideoURI(this.videoUri);
        videoView.requestFocus();
        startPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the share screen (request 123) with ShareVideoActivity.shouldFinish
        // set closes this screen with RESULT_OK. Any other return leaves it open.
        if (requestCode == 123 && ShareVideoActivity.shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK; onDestroy then deletes the file this screen was opened with, not an
        // output file.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fade_in_out_video);

        // The binary load starts before the views are wired; if it fails, its dialog finishes the
        // screen.
        initFfmpeg();

        AppUtils.displayText="";

        layoutView = findViewById(R.id.fad_in_out_act_layout_surface_view);

        videoView = (VideoView)findViewById(R.id.fad_in_out_act_video_loader);
        playPauseView = (ImageView)findViewById(R.id.fad_in_out_act_play_pause);
        cancelView = (ImageView)findViewById(R.id.fad_in_out_act_video_cancel);
        doneView  = (ImageView)findViewById(R.id.fad_in_out_act_video_done);
        currentTimeView = (TextView) findViewById(R.id.fad_in_out_act_current_time);
        endTimeView = (TextView) findViewById(R.id.fad_in_out_act_end_time);

        Intent i = getIntent();
        // The extra is required: if it is missing, filePath is null and the Uri.parse and new File
        // calls below throw.
        filePath = i.getStringExtra("filepath");

        // Sets AppUtils.videoPath as a side effect. The runnable posted by startPlayback reads
        // seekBar, assigned below; it runs only after onCreate returns, so the field is set by
        // then.
        loadVideo(Uri.parse(AppUtils.videoPath = filePath));
        formatDuration(new File(filePath));

        myApp = new MyApplication();

        duration = videoView.getDuration();
        seekBar = (SeekBar)findViewById(R.id.fad_in_out_act_preview_seekbar);

        // Outputs go under external storage, then the app name, then
        // MyApplication.fadeInOutVideoLabel; mkdirs creates any missing parents.
        outputDir = new File(Environment.getExternalStorageDirectory().toString()  +"/"+  getResources().getString(R.string.app_name)  +"/"+ MyApplication.fadeInOutVideoLabel +"/");
        if (!outputDir.exists())
            outputDir.mkdirs();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Stops the ticks during a drag so the runnable doesn't move the thumb under the
                // finger.
                handler.removeCallbacks(progressRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Removed again before rescheduling so that only one update chain runs after the
                // seek.
                handler.removeCallbacks(progressRunnable);
                videoView.seekTo(FadeInOutVideoActivity.this.seekBar.getProgress());
                scheduleProgressUpdate();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });

        playPauseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePlayback();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name from the current milliseconds gives each press its own file; -y only
                // matters for a clash within the same millisecond.
                outputFileName = System.currentTimeMillis()+".mp4";
                outputFile = new File(outputDir, outputFileName);
                videoView.pause();
                // Fades the video in over the first 5 s and out over the last 5 s, and copies the
                // audio unchanged. The fade-out start is whole seconds of duration minus 5, so
                // 23,400 ms gives 23 - 5 = 18, a fade from 18 s to 23 s; a clip under 5 s, which
                // ffmpeg would refuse a negative start for, fades out from 0.
                String[] command = new String[]{"-y", "-i", filePath, "-acodec", "copy", "-vf", "fade=t=in:st=0:d=5,fade=t=out:st="+ String.valueOf(Math.max(0, videoView.getDuration() / 1000 - 5)) +":d=5", outputFile.getAbsolutePath()};

                // The fade-out start comes from getDuration at the moment of the press, so it
                // depends on the player having loaded the video by then.
                runFfmpegCommand(command);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as back.
                onBackPressed();
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        lastPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Back from the background, playback goes on from lastPosition.
        videoView.seekTo(lastPosition);
    }

    /**
     * Stops the progress updates. The input at filePath is the trimmer's copy, kept for another
     * Done until this screen closes.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        // isFinishing is false when the system destroys the activity only to recreate it, so the
        // input survives a configuration change.
        if (isFinishing())
            new File(filePath).delete();
    }
}
