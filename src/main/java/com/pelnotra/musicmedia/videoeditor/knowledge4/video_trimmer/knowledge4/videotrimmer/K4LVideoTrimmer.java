package com.pelnotra.musicmedia.videoeditor.knowledge4.video_trimmer.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.pelnotra.musicmedia.videoeditor.R;

import listeners.TrimListener;
import listeners.VideoListener;
import utils.AppUtils;

import java.io.File;

/**
 * Previews a clip and lets the user choose its start and end in whole seconds; Save writes that
 * part by ffmpeg as a new .mp4 in the external storage directory, where TrimmerVideoActivity's Cut
 * branch copies it from by name.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView infoView;
    private TrimListener trimListener;
    private VideoListener videoListener;
    private Uri videoUri;
    // The clip's name and size, shown in the information line
    private String fileInfo;
    // The longest span the user may keep, in seconds.
    private int maxDuration;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_trimmer, this);
        videoView = (VideoView) findViewById(R.id.trimmer_video_view);
        startBar = (SeekBar) findViewById(R.id.trimmer_start);
        endBar = (SeekBar) findViewById(R.id.trimmer_end);
        infoView = (TextView) findViewById(R.id.trimmer_info);

        // The bar the user moves pulls the other one along, so the start stays before the end and
        // the span never grows past maxDuration.
        SeekBar.OnSeekBarChangeListener spanListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == startBar) {
                    endBar.setProgress(Math.min(Math.max(endBar.getProgress(), progress), progress + maxDuration));
                    videoView.seekTo(progress * 1000);
                } else {
                    startBar.setProgress(Math.max(Math.min(startBar.getProgress(), progress), progress - maxDuration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(spanListener);
        endBar.setOnSeekBarChangeListener(spanListener);

        // The bars take the clip's length once the player knows it; the end starts at the longest
        // span allowed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int seconds = videoView.getDuration() / 1000;
                startBar.setMax(seconds);
                endBar.setMax(seconds);
                endBar.setProgress(maxDuration);
                infoView.setText(fileInfo + ", " + AppUtils.formatTime("" + videoView.getDuration()));
                videoListener.onVideoPrepared();
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });

        findViewById(R.id.trimmer_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.trimmer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimListener.onCancel();
            }
        });
    }

    public void setOnTrimVideoListener(TrimListener trimListener) {
        this.trimListener = trimListener;
    }

    public void setOnK4LVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** Shows the clip, and its name and size in the information line. */
    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        File file = new File(videoUri.getPath());
        fileInfo = file.getName() + ", " + file.length() / 1024 + " KB";
        infoView.setText(fileInfo);
        videoView.setVideoURI(videoUri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The longest span in seconds the user may keep. */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    /** Releases the player. */
    public void destroy() {
        videoView.stopPlayback();
    }

    /**
     * Re-encodes the chosen span with mpeg4, which every ffmpeg build has, so the cut falls on the
     * chosen second rather than on the nearest key frame.
     */
    private void save() {
        videoView.pause();
        trimListener.onTrimStarted();
        int start = startBar.getProgress();
        final File outputFile = new File(Environment.getExternalStorageDirectory(), "trim_" + System.currentTimeMillis() + ".mp4");
        String[] command = new String[]{"-y", "-ss", "" + start, "-i", videoUri.getPath(), "-t", "" + (endBar.getProgress() - start), "-vcodec", "mpeg4", "-q:v", "3", outputFile.getPath()};
        try {
            FFmpeg.getInstance(getContext()).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String output) {
                    trimListener.onResult(Uri.fromFile(outputFile));
                }

                @Override
                public void onFailure(String error) {
                    trimListener.onError("Could not trim the video");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            trimListener.onError(e.getMessage());
        }
    }
}
