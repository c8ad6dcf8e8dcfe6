/*
 * Stand-in for the FFmpegAndroid library's ExecuteBinaryResponseHandler: what FFmpeg.execute
 * reports to.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    /** The command has started. */
    public void onStart() {
    }

    /** One line that ffmpeg printed. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with 0; its whole output. */
    public void onSuccess(String message) {
    }

    /** ffmpeg could not run or exited with another code; its whole output. */
    public void onFailure(String message) {
    }

    /** The command has ended, after onSuccess or onFailure. */
    public void onFinish() {
    }
}
