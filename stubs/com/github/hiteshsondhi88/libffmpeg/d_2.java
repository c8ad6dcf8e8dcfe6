/*
 * Stand-in for the FFmpegAndroid library's response handler of FFmpeg.execute, under the name the
 * project calls it by.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class d_2 {

    /** The command has started. */
    public void a() {
    }

    /** One line that ffmpeg printed. */
    public void b(String message) {
    }

    /** ffmpeg exited with 0; its whole output. */
    public void a(String message) {
    }

    /** ffmpeg could not run or exited with another code; its whole output. */
    public void c(String message) {
    }

    /** The command has ended, after a(String) or c(String). */
    public void b() {
    }
}
