/*
 * Stand-in for the FFmpegAndroid library's exception thrown by FFmpeg.execute while a command
 * is still running.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
