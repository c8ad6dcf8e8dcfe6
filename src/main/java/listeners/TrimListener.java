package listeners;

import android.net.Uri;

/**
 * What K4LVideoTrimmer reports of a trim.
 */
public interface TrimListener {

    void onTrimStarted();

    /** The trimmed clip, written as a new file. */
    void onResult(Uri uri);

    void onCancel();

    void onError(String message);
}
