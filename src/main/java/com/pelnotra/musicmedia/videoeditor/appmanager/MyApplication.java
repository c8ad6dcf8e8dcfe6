/*
 * Sets up the process before any screen runs and holds state that the editor screens share through
 * static fields. attachBaseContext installs MultiDex. onCreate then stores the singleton, relaxes
 * the Android 7+ file URI check and asks FFmpeg to load its binary. The key and label strings are
 * shared constants, callback and isReady are global flags, and selectedPath is per-instance state
 * reached through getInstance().
 */
package com.pelnotra.musicmedia.videoeditor.appmanager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import callbacks.AppCallback;

import android.support.multidex.MultiDex;

public class MyApplication extends Application {

    // Constants
    public static String modeKey = "Mode";
    public static String compressVideoKey = "Compress_Video";
    public static String cutVideoKey = "Cut_Video";
    public static String imageFromVideoKey = "Image_From_Video";
    public static String audioFromVideoKey = "Audio_From_Video";
    public static String fastMotionVideoKey = "Fast_Motion_Video";
    public static String slowMotionVideoKey = "Slow_Motion_Video";
    public static String reverseVideoKey = "Reverse_Video";
    public static String fadeInOutVideoKey = "Fade_In_out_Video";
    public static String audioVideoMixerKey = "Audio_Video_Mixer";
    public static String stickerOnVideoKey = "Sticker_on_video";
    public static String muteVideoKey = "Mute_video";
    public static String murgeVideoKey = "Murge_video";

    /**
     * The editor screens build output folder paths from these labels, for example
     * audioFromVideoLabel and audioVideoMixerLabel under external storage/app name/, so changing a
     * label changes where new output is written.
     */
    public static String audioFromVideoLabel = "Audio From Video";
    public static String compressVideoLabel = "Compress Video";
    public static String fastMotionVideoLabel = "Fast Motion Video";
    public static String imageFromVideoLabel = "Image From  Video";
    public static String reverseVideoLabel = "Reverse Video";
    public static String slowMotionVideoLabel = "Slow Motion Video";
    public static String cutVideoLabel = "Cut Video";
    public static String fadeInOutVideoLabel = "Fade In Out Video";
    public static String audioVideoMixerLabel = "Audio Video Mixer";
    public static String watermarkVideoLabel = "Watermark Video";
    public static String muteVideoLabel = "Mute Video";

    public static String appName = "Murge Video";

    // Global variables
    public static boolean isReady;
    /**
     * Static, so isReady and callback outlive any one screen; setCallback stores a new callback
     * and resets isReady to false in the same call.
     */
    public static AppCallback callback;

    // App instance
    private static MyApplication instance;
    private String selectedPath;

    /**
     * Returns the instance stored in onCreate, so it is null if called before the Application has
     * been created.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    private void initialize() {
        Log.e("init","call");
        // Load ffmpeg
        try {
            loadFfmpeg();
        } catch (FFmpegNotSupportedException e) {
            // An unsupported device only gets a stack trace here and startup goes on; both editor
            // screens load the binary again and show their own dialog on failure.
            e.printStackTrace();
        }
    }

    private void loadFfmpeg() throws FFmpegNotSupportedException {
        // loadBinary works asynchronously and reports through the handler below, whose callbacks
        // do nothing, so onCreate neither waits for the load nor learns its outcome.
        Log.e("loadLib","call");
        // Loading ffmpeg
        FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess() {

            }
        });
    }

    public void setCallback(AppCallback callback) {
        // Reset state
        isReady = false;
        // Set callback
        MyApplication.callback = callback;
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can be loaded; super
        // is called first so the base context is in place.
        MultiDex.install(this);
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setting instance
        instance = this;

        // Lets the outputs' file:// URIs go to the player and share targets on Android 7+, from
        // every screen that hands them on.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is looked up by name and invoked with a null receiver because it is
                // static; any reflection failure is only printed, and startup goes on.
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Initialize
        initialize();
    }
}
