package com.pelnotra.musicmedia.videoeditor.activity;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Base of the editor screens: the clip's length that ffmpeg's progress is measured against, and a
 * loading indicator the user can't dismiss.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The clip's length in seconds, as formatDuration read it last, with the same margin as
     * AddWaterMarkVideoActivity.formatDuration2.
     */
    public static long remainingSeconds;
    private ProgressDialog loadingDialog;

    /**
     * The clip's length as "mm:ss" or "hh:mm:ss", or null when it can't be read; sets
     * remainingSeconds.
     */
    public String formatDuration(File videoFile) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getPath());
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            retriever.release();
            long h = duration / 3600 % 24;
            long m = duration / 60 % 60;
            long s = duration % 60;
            if (h == 0) {
                remainingSeconds = (s + (m * 60)) + 3;
                return String.format("%02d:%02d", m, s);
            }
            remainingSeconds = (s + (m * 60) + (h * 3600)) + 2;
            return String.format("%02d:%02d:%02d", h, m, s);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLoadingVisible(boolean visible) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("0 %");
        }
        if (visible) {
            loadingDialog.setMessage("0 %");
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    public void updateProgress(int percent) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(percent + " %");
        }
    }
}
