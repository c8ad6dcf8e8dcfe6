/*
 * Stand-in for the FFmpegAndroid library's LoadBinaryResponseHandler: what FFmpeg.loadBinary
 * reports to.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
