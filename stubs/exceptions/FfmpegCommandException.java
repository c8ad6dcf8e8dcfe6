/*
 * Stand-in for the FFmpegAndroid library's exception thrown by FFmpeg.execute while a command
 * is still running.
 */
package exceptions;

public class FfmpegCommandException extends Exception {

    public FfmpegCommandException(String message) {
        super(message);
    }
}
