/*
 * Stand-in for the FFmpegAndroid library's exception thrown by FFmpeg.loadBinary when no
 * ffmpeg can be started.
 */
package exceptions;

public class FfmpegLoadException extends Exception {

    public FfmpegLoadException(String message) {
        super(message);
    }
}
