package com.pelnotra.musicmedia.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.VideoView;

import com.pelnotra.musicmedia.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Home and Back are tested through the editor that opens this screen, in AudioVideoMixerActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    @Test
    public void playsTheFileAndShareSendsItAsAVideoStream() {
        // The test never creates this file; only its path is compared, in the view and in the send
        // intent.
        File file = new File(Environment.getExternalStorageDirectory(), "Murge Video/Mute Video/out.mp4");
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class,
                new Intent().putExtra("filepath", file.getPath())).setup().get();
        assertEquals(file.getPath(), shadowOf((VideoView) share.findViewById(R.id.share_video_view)).getVideoPath());

        share.findViewById(R.id.share_button).performClick();
        // The started intent wraps the real send intent in EXTRA_INTENT, so the send is read from
        // that extra and not from the started intent itself.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
