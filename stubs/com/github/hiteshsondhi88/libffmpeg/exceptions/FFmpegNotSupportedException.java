/*
 * Stand-in for the FFmpegAndroid library's exception thrown by FFmpeg.loadBinary when no
 * ffmpeg can be started.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
