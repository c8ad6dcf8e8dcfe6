/*
 * Previews the video named by the launching Intent's "filepath" extra and re-encodes it at a small
 * frame size picked with one of four buttons. onCreate loads the file into the VideoView and
 * starts playback. A Handler runnable then keeps the seek bar and time labels in step every 100 ms
 * until a drag or onDestroy removes it. Done builds an ffmpeg argument list from the chosen
 * resolution and passes it to runFfmpegCommand, whose callbacks drive the loading overlay and open
 * ShareVideoActivity with the output path. Back or cancel deletes the last output, and a finishing
 * close deletes the input file.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import android.annotation.SuppressLint;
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

public class CompressVideoActivity extends BaseActivity {

    private static final String TAG = "CompressVideoActivity";
    private TextView endTimeView;
    private SeekBar seekBar;
    public VideoView videoView;
    private ImageView cancelView;
    private ImageView doneView;
    private ImageView playPauseView;
    private TextView currentTimeView;
    private Uri videoUri;
    private long fileSize;
    FFmpeg ffmpeg;
    /**
     * The first play after loading seeks here once, guarded by pendingSeek; nothing in this class
     * changes it from 0.
     */
    private int seekPosition = 0;
    private String filePath;
    /**
     * Value for ffmpeg's -s option, as WIDTHxHEIGHT. onCreate starts it at 128x96, and it then
     * holds whichever of the four buttons was tapped last.
     */
    private String resolution;
    /**
     * Set on each Done press. onSuccess hands outputFile to the share screen, and onBackPressed
     * rebuilds the same path from outputDir and this name to delete it.
     */
    private String outputFileName;
    private File outputFile;
    private File outputDir;
    private boolean pendingSeek = true;
    private int duration = 0;
    /**
     * Created while the activity is built on the main thread, so progressRunnable and its view
     * updates run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Playback position saved by onPause and sought back to by onResume.
     */
    private int lastPosition;
    private Button defaultRatioButton;
    private Button secondRatioButton;
    private Button thirdRatioButton;
    private Button fourthRatioButton;

    /**
     * Reposts itself every 100 ms, so one chain keeps running until handler.removeCallbacks stops
     * it. The max is reset on each tick so that the bar's range follows the video once its length
     * is known.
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
     * Runs command asynchronously on the shared FFmpeg instance; the callbacks below arrive as the
     * process starts, reports and ends. A call made while a job is still running throws
     * FFmpegCommandAlreadyRunningException, which is only shown as a toast, and the earlier job
     * keeps going.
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
                    // Passes the output path to the share screen under request code 123, which
                    // onActivityResult checks.
                    Intent intent = new Intent(CompressVideoActivity.this, ShareVideoActivity.class);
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
                    // The lookbehind takes only the digits, colons and dots after "time=", so
                    // "time=00:01:30.50 bitrate=..." yields "00:01:30.50". A line without it gives
                    // null and is skipped.
                    String timeInString = new Scanner(message).findWithinHorizon(Pattern.compile(pattern), 0);
                    if(timeInString != null) {
                        String[] splits = timeInString.split(":");
                        if(BaseActivity.remainingSeconds != 0) {
                            // The parts become total seconds, taken as a percentage of the shared
                            // BaseActivity.remainingSeconds: 0*3600 + 1*60 + 30.5 = 90.5, and 90.5
                            // over 181 gives 50. A zero denominator skips the update.
                            float progress = (Integer.parseInt(splits[0]) * 3600 + Integer.parseInt(splits[1]) * 60 + Float.parseFloat(splits[2])) / BaseActivity.remainingSeconds * 100;
                            updateProgress((int)progress);
                        }
                    }
                }
                @Override
                public void onFailure(String error) {
                    Log.e(TAG,"onFailure: "+ error);
                    // No share screen opens on failure, so the user stays here with the same
                    // resolution choice and can press Done again.
                    setLoadingVisible(false);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Shows the exception text; the new command is dropped, not queued.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gets the library's single FFmpeg instance and starts loading its binary. A load failure and
     * an unsupported device both end in the same blocking dialog.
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
                        CompressVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Pausing leaves progressRunnable posted, so the bar keeps showing the paused position.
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
     * fileSize is read from the path only while it is still 0, so a missing or empty file is
     * measured again on the next load. Playback starts at once, before the player has reported
     * that it is prepared.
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
        // Only a completed share (request 123 with ShareVideoActivity.shouldFinish set) closes this
        // screen with RESULT_OK. Any other return leaves it open.
        if (requestCode == 123 && ShareVideoActivity.shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Rebuilds the latest output's path. Before any Done press outputFileName is null, so the
        // name becomes "null" and delete on that missing file just returns false. The result is
        // RESULT_OK either way.
        File f = new File(outputDir +"/"+outputFileName);
        f.delete();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress_video);

        // The binary load starts before the views are wired; if it fails, its dialog finishes the
        // screen.
        initFfmpeg();

        AppUtils.displayText="";

        resolution = "128x96";

        videoView = (VideoView)findViewById(R.id.com_act_video_loader);
        playPauseView = (ImageView)findViewById(R.id.com_act_play_pause);
        cancelView = (ImageView)findViewById(R.id.com_act_video_cancel);
        doneView  = (ImageView)findViewById(R.id.com_act_video_done);
        currentTimeView = (TextView) findViewById(R.id.com_act_current_time);
        endTimeView = (TextView) findViewById(R.id.com_act_end_time);

        Intent i = getIntent();
        // The extra is required: if it is missing, filePath is null and the Uri.parse and new File
        // calls below throw.
        filePath = i.getStringExtra("filepath");

        // Sets AppUtils.videoPath as a side effect. The runnable posted by startPlayback reads
        // seekBar, which is assigned further down; it runs on this thread's handler only after
        // onCreate returns, so the field is set by then.
        loadVideo(Uri.parse(AppUtils.videoPath = filePath));
        formatDuration(new File(filePath));

        duration = videoView.getDuration();
        seekBar = (SeekBar)findViewById(R.id.com_act_preview_seekbar);
        defaultRatioButton = (Button)findViewById(R.id.default_ration);
        secondRatioButton = (Button)findViewById(R.id.second_ration);
        thirdRatioButton = (Button)findViewById(R.id.third_ration);
        fourthRatioButton = (Button)findViewById(R.id.fourth_ration);

        // Highlights the default button to match the starting 128x96 resolution. Each listener
        // below highlights its own button and clears the other three, so one is always marked.
        defaultRatioButton.setBackgroundResource(R.drawable.btn_selector);
        defaultRatioButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                resolution = "128x96";
                defaultRatioButton.setBackgroundResource(R.drawable.btn_selector);
                secondRatioButton.setBackground(null);
                thirdRatioButton.setBackground(null);
                fourthRatioButton.setBackground(null);
            }
        });

        secondRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolution = "160x120";
                secondRatioButton.setBackgroundResource(R.drawable.btn_selector);
                defaultRatioButton.setBackground(null);
                thirdRatioButton.setBackground(null);
                fourthRatioButton.setBackground(null);
            }
        });

        thirdRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolution = "256x144";
                thirdRatioButton.setBackgroundResource(R.drawable.btn_selector);
                secondRatioButton.setBackground(null);
                defaultRatioButton.setBackground(null);
                fourthRatioButton.setBackground(null);
            }
        });

        fourthRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolution = "320x180";
                fourthRatioButton.setBackgroundResource(R.drawable.btn_selector);
                secondRatioButton.setBackground(null);
                thirdRatioButton.setBackground(null);
                defaultRatioButton.setBackground(null);
            }
        });

        // Outputs go under external storage, then the app name, then
        // MyApplication.compressVideoLabel; mkdirs creates any missing parents.
        outputDir = new File(Environment.getExternalStorageDirectory().toString()  +"/"+  getResources().getString(R.string.app_name)  +"/"+ MyApplication.compressVideoLabel +"/");
        if (!outputDir.exists())
            outputDir.mkdirs();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Stops the ticks during a drag so the runnable doesn't pull the thumb back to the
                // playing position.
                handler.removeCallbacks(progressRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Removed again before rescheduling so that only one update chain runs after the
                // seek.
                handler.removeCallbacks(progressRunnable);
                videoView.seekTo(CompressVideoActivity.this.seekBar.getProgress());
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
                // A name from the current milliseconds gives each press a new file, so -y only
                // overwrites on a name clash within the same millisecond.
                outputFileName = System.currentTimeMillis()+".mp4";
                outputFile = new File(outputDir, outputFileName);
                videoView.pause();
                // -y overwrites without asking, -s scales to the chosen size and -r 25 sets 25
                // frames per second. Video is re-encoded as MPEG-4 at 150 kb/s; audio is set to
                // 48000 b/s, two channels and 22050 Hz.
                String[] command = new String[]{"-y", "-i", filePath, "-s", resolution, "-r", "25", "-vcodec", "mpeg4", "-b:v", "150k", "-b:a", "48000", "-ac", "2", "-ar", "22050", outputFile.getAbsolutePath()};

                runFfmpegCommand(command);

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the back path, including deletion of the last output.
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
