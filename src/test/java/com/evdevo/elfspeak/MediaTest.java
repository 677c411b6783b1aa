/*
 * Drives playback of synthesized audio and microphone recording through the module, using
 * Robolectric's media shadows and the page's mediaListener events. synthesize opens the page and
 * takes the file path from playerSpeak's answer, so every playback test starts from a real path;
 * the shadow player moves on only as idle advances the main looper clock. The tests read
 * MediaPlayerManager.status directly: 1 while playing, 2 after a pause, and -1 once playback is
 * over or never began. In the events, status 1 marks progress, -1 an error and 2 the end.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.callback.SpeechManager;
import com.evdevo.elfspeak.listener.MediaPlayerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends PageTest {

    /**
     * answer only sees a callback made before playerSpeak returns, so this relies on playerSpeak
     * answering synchronously with the path in data.
     */
    private String synthesize() {
        init(null);
        return answer(callback -> speaker.playerSpeak("播放", "", callback)).getString("data");
    }

    /**
     * Position of the newest progress event, read from its data object.
     */
    private static int lastPosition(List<JSONObject> events) {
        return events.get(events.size() - 1).getJSONObject("data").getIntValue("position");
    }

    @Test
    public void playPauseResumeReportProgressAndOneEnd() {
        speaker.playerPlay(synthesize());
        // 600 ms of looper time lets several progress events pile up, so the last position can be
        // compared with the first.
        idle(600);
        List<JSONObject> progress = takeEvents("mediaListener");
        assertEquals(1, progress.get(0).getIntValue("status"));
        assertTrue(lastPosition(progress) > progress.get(0).getJSONObject("data").getIntValue("position"));
        speaker.playerPause();
        assertEquals(2, MediaPlayerManager.status);
        // While paused, two seconds of looper time must bring no progress events.
        idle(2000);
        assertTrue(takeEvents("mediaListener").isEmpty());
        // Pause and resume are each called twice on purpose; status must still settle at 1, and
        // only one end event may follow.
        speaker.playerPause();
        speaker.playerResume();
        speaker.playerResume();
        assertEquals(1, MediaPlayerManager.status);
        // Plays on to the end; status is then -1, and exactly one event with status 2 was sent.
        idle(3000);
        List<JSONObject> rest = takeEvents("mediaListener");
        assertEquals(2, rest.get(rest.size() - 1).getIntValue("status"));
        assertEquals(1, rest.stream().filter(event -> event.getIntValue("status") == 2).count());
        assertEquals(-1, MediaPlayerManager.status);
        // Progress reporting must stay quiet after the end as well.
        idle(2000);
        assertTrue(takeEvents("mediaListener").isEmpty());
    }

    @Test
    public void stopEndsPlaybackAndProgress() {
        speaker.playerPlay(synthesize());
        idle(600);
        speaker.playerStop();
        // Drops the progress sent before the stop, so that the next two seconds must bring
        // nothing.
        takeEvents("mediaListener");
        idle(2000);
        assertTrue(takeEvents("mediaListener").isEmpty());
        assertEquals(-1, MediaPlayerManager.status);
        // Resuming after a stop does nothing: status stays -1.
        speaker.playerResume();
        assertEquals(-1, MediaPlayerManager.status);
    }

    @Test
    public void anEmptyPathPlaysNothing() {
        init(null);
        takeEvents("mediaListener");
        // An empty path must be ignored, with no event and no change of status.
        speaker.playerPlay("");
        idle(1000);
        assertTrue(takeEvents("mediaListener").isEmpty());
        assertEquals(-1, MediaPlayerManager.status);
    }

    @Test
    public void aPlaybackErrorTellsThePageAndEnds() {
        String path = synthesize();
        // Replaces the shadow player's info for this path: 3000 ms long, prepared at once, and
        // failing at 1000 ms with what 1 (MEDIA_ERROR_UNKNOWN) and extra 0. Idling 1500 ms
        // therefore passes the error but not the normal end.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        speaker.playerPlay(path);
        idle(1500);
        List<JSONObject> events = takeEvents("mediaListener");
        // The error is reported as status -1, followed by exactly one end event with status 2.
        assertEquals(-1, events.get(events.size() - 2).getIntValue("status"));
        assertEquals(2, events.get(events.size() - 1).getIntValue("status"));
        assertEquals(-1, MediaPlayerManager.status);
    }

    @Test
    public void recordingGoesToTheRecordPathAndClearRemovesIt() throws Exception {
        init(null);
        File record = new File(activity.getFilesDir(), "record.3gp");
        SpeechManager manager = SpeechManager.getInstance();
        manager.setRecordPath(record.getPath());
        manager.startRecording();
        // Reads the private recorder field of the manager's event listener by reflection, so
        // renaming that field breaks this test.
        MediaRecorder recorder = ReflectionHelpers.getField(manager.getEventListener(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(record.getPath(), shadow.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        manager.stopRecording();
        // stopRecording must release the recorder, not just stop it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Robolectric's recorder writes nothing, so the test writes what the device would have.
        Files.write(record.toPath(), new byte[] {1});
        // clearRecords must delete the file at the record path.
        manager.clearRecords();
        assertFalse(record.exists());
    }
}
