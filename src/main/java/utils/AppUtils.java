package utils;

import android.os.Environment;

import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Values the screens hand on to each other, and small file and time helpers.
 */
public class AppUtils {

    // The clip the current editor works on
    public static String videoPath = "";
    // The song picked in SongEditActivity
    public static String selectedAudioPath = "";
    public static String selectedAudioName = "";
    public static String displayText = "";
    // Where the watermark's sticker layer is written before ffmpeg overlays it
    public static File stickerDir = new File(Environment.getExternalStorageDirectory(), MyApplication.appName + "/Sticker");

    /**
     * A player position in milliseconds as text, e.g. "65000" gives "01:05" and "3725000" gives
     * "01:02:05".
     */
    public static String formatTime(String millis) {
        long seconds = Long.parseLong(millis) / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        if (h == 0) {
            return String.format("%02d:%02d", m, s);
        }
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Copies dir/name into toDir/name; either dir may end in '/' or not. A failed copy is only
     * printed.
     */
    public static void copyFile(String dir, String name, String toDir) {
        File target = new File(toDir);
        target.mkdirs();
        try (InputStream in = new FileInputStream(new File(dir, name));
             OutputStream out = new FileOutputStream(new File(target, name))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
