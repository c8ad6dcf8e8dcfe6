/*
 * Drives the audio/video mixer under Robolectric with a real clip and a real mp3 made by ffmpeg.
 * Add Music starts the song list for a result. The chosen song reaches the mixer through the
 * static AppUtils.selectedAudioPath and selectedAudioName fields, which are set before the result
 * is delivered. The mixer then mixes in the background, and the test waits for its preview to
 * switch to a file URI. Done saves to the mixer's folder and opens the share screen. The tests
 * cover a full pick and save, the "select a song" toast after a cancel, a delete or a failed mix,
 * and how the share screen's Home and Back results reach the mixer.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.TestSupport;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.activity.SongEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioVideoMixerActivityTest {

    private final File external = Environment.getExternalStorageDirectory();
    // Where Audio From Video writes, so the song list has to walk into subfolders
    private final File song = new File(external, "Murge Video/Audio From Video/song.mp3");

    private AudioVideoMixerActivity openMixer() throws Exception {
        // true asks for a clip with sound, so the mix has to replace the clip's own audio.
        File clip = TestSupport.makeClip(new File(external, "clip.mp4"), 2, true);
        return Robolectric.buildActivity(AudioVideoMixerActivity.class,
                new Intent().putExtra("filepath", clip.getPath())).setup().get();
    }

    private void makeSong() throws Exception {
        // The folder is created first, since ffmpeg writes the file but not its parent
        // directories. The ".mp3" name selects the encoder for the 2-second 880 Hz tone.
        song.getParentFile().mkdirs();
        TestSupport.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=880", "-t", "2", song.getPath());
    }

    /** Add music, the song list's answer as SongEditActivity gives it, and the wait for the mix. */
    private Intent pickSong(AudioVideoMixerActivity mixer) throws Exception {
        mixer.findViewById(R.id.add_music).performClick();
        Intent songList = shadowOf(mixer).getNextStartedActivity();
        // These statics are set before the result is delivered, because the mixer reads them when
        // it handles the result (the first test shows the song list setting selectedAudioPath
        // itself).
        AppUtils.selectedAudioPath = song.getPath();
        AppUtils.selectedAudioName = song.getName();
        shadowOf(mixer).receiveResult(songList, RESULT_OK, null);
        awaitMix(mixer);
        return songList;
    }

    private void awaitMix(AudioVideoMixerActivity mixer) throws Exception {
        VideoView preview = mixer.findViewById(R.id.video_loader);
        // The test takes a preview URI starting with "file:" as the sign that the background mix
        // has finished.
        TestSupport.await(() -> shadowOf(preview).getVideoURIString().startsWith("file:"));
    }

    private Intent done(AudioVideoMixerActivity mixer) throws Exception {
        mixer.findViewById(R.id.video_done).performClick();
        // The save runs off the main thread; peek waits without consuming, and the intent is then
        // taken.
        TestSupport.await(() -> shadowOf(mixer).peekNextStartedActivity() != null);
        return shadowOf(mixer).getNextStartedActivity();
    }

    @Test
    public void addMusicListsTheMp3AndDoneSharesTheMixWithTheSongAsItsAudio() throws Exception {
        makeSong();
        AudioVideoMixerActivity mixer = openMixer();

        mixer.findViewById(R.id.add_music).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mixer).getNextStartedActivityForResult();
        // The mixer must ask for the song list with request code 1212 and read the result under
        // that code.
        assertEquals(1212, request.requestCode);
        assertEquals(SongEditActivity.class.getName(), request.intent.getComponent().getClassName());
        SongEditActivity songList = Robolectric.buildActivity(SongEditActivity.class, request.intent).setup().get();
        ListView songs = songList.findViewById(R.id.song_list);
        // The song sits two folders down in "Audio From Video", so this count shows the list walks
        // into subfolders.
        assertEquals(1, songs.getCount());
        assertEquals("song.mp3", songs.getItemAtPosition(0));
        // Clicking the item must finish the list with RESULT_OK and store the path in the shared
        // static.
        shadowOf(songs).performItemClick(0);
        assertTrue(songList.isFinishing());
        assertEquals(RESULT_OK, shadowOf(songList).getResultCode());
        assertEquals(song.getPath(), AppUtils.selectedAudioPath);

        shadowOf(mixer).receiveResult(request.intent, RESULT_OK, null);
        assertEquals("song.mp3", ((TextView) mixer.findViewById(R.id.music_name)).getText().toString());
        awaitMix(mixer);

        Intent share = done(mixer);
        assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("filepath"));
        assertEquals(new File(external, "Murge Video/Audio Video Mixer"), saved.getParentFile());
        // The output holds exactly one video and one audio stream, and the ffprobe check below
        // requires the audio to be mp3.
        assertEquals("video,audio", TestSupport.streams(saved));
        assertEquals("mp3", TestSupport.run("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=codec_name", "-of", "csv=p=0", saved.getPath()));
    }

    @Test
    public void doneWithNoSongAfterDeleteOrAfterAFailedMixAsksForOne() throws Exception {
        AudioVideoMixerActivity mixer = openMixer();
        mixer.findViewById(R.id.add_music).performClick();
        Intent request = shadowOf(mixer).getNextStartedActivity();
        SongEditActivity songList = Robolectric.buildActivity(SongEditActivity.class, request).setup().get();
        // No mp3 exists yet, so the list shows its empty-state text; the mixer then gets
        // RESULT_CANCELED.
        assertEquals(View.VISIBLE, songList.findViewById(R.id.no_song_text).getVisibility());
        shadowOf(mixer).receiveResult(request, RESULT_CANCELED, null);

        mixer.findViewById(R.id.video_done).performClick();
        assertEquals("Please select mp3 Song...", ShadowToast.getTextOfLatestToast());

        makeSong();
        pickSong(mixer);
        mixer.findViewById(R.id.delete_music).performClick();
        // Clears earlier toasts so the next check can only pass on a toast from this Done.
        ShadowToast.reset();
        mixer.findViewById(R.id.video_done).performClick();
        assertEquals("Please select mp3 Song...", ShadowToast.getTextOfLatestToast());

        // A song ffmpeg can't read: the pick is undone
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        mixer.findViewById(R.id.add_music).performClick();
        shadowOf(mixer).receiveResult(shadowOf(mixer).getNextStartedActivity(), RESULT_OK, null);
        TestSupport.await(() -> ShadowLog.getLogsForTag("AudioVideoMixerActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onFailure: ")));
        assertEquals(View.GONE, mixer.findViewById(R.id.music_name_change_delete).getVisibility());
        ShadowToast.reset();
        mixer.findViewById(R.id.video_done).performClick();
        assertEquals("Please select mp3 Song...", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the failed pick, so no share screen opened either.
        assertNull(shadowOf(mixer).getNextStartedActivity());
    }

    @Test
    public void homeOnTheShareScreenClosesTheMixerAndBackReturnsToIt() throws Exception {
        makeSong();
        AudioVideoMixerActivity mixer = openMixer();
        pickSong(mixer);

        // Left true by an earlier chain's home
        ShareVideoActivity.shouldFinish = true;
        Intent share = done(mixer);
        ShareVideoActivity back = Robolectric.buildActivity(ShareVideoActivity.class, share).setup().get();
        back.onBackPressed();
        assertFalse(ShareVideoActivity.shouldFinish);
        // The share screen's own result code is handed back to the mixer, as the platform would
        // deliver it.
        shadowOf(mixer).receiveResult(share, shadowOf(back).getResultCode(), null);
        assertFalse(mixer.isFinishing());

        share = done(mixer);
        ShareVideoActivity home = Robolectric.buildActivity(ShareVideoActivity.class, share).setup().get();
        home.findViewById(R.id.home_button).performClick();
        assertTrue(home.isFinishing());
        // After Home the share screen finishes, and its result makes the mixer finish with
        // RESULT_OK.
        shadowOf(mixer).receiveResult(share, shadowOf(home).getResultCode(), null);
        assertTrue(mixer.isFinishing());
        assertEquals(RESULT_OK, shadowOf(mixer).getResultCode());
    }
}
