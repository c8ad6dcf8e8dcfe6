package com.pelnotra.musicmedia.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Clips made by ffmpeg, their facts read by ffprobe, and waiting for the app's ffmpeg runs, whose
 * callbacks arrive on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs a command and gives its output; fails the test on another exit code than 0. */
    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /**
     * Writes a 320x240 test picture clip of the given seconds, with a sine tone when withAudio,
     * and tells the host its length (a device would read it from the file).
     */
    public static File makeClip(File file, int seconds, boolean withAudio) throws Exception {
        file.getParentFile().mkdirs();
        String length = String.valueOf(seconds);
        if (withAudio) {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi",
                    "-i", "sine=frequency=440", "-t", length, "-c:v", "mpeg4", "-c:a", "aac", "-shortest", file.getPath());
        } else {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", length,
                    "-c:v", "mpeg4", file.getPath());
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        return file;
    }

    /** The file's length in seconds. */
    public static double duration(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getPath()));
    }

    /** The kinds of its streams, e.g. "video,audio". */
    public static String streams(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.getPath())
                .replace('\n', ',');
    }

    /** The first video stream's frame size, e.g. "160x120". */
    public static String frameSize(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of",
                "csv=p=0:s=x", file.getPath());
    }

    /** Idles the main looper until the condition holds, for a minute at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
