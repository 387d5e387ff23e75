/*
 * Tests VideoTrimmerModule through JsHost on two MP4 files in src/test/resources. One file has
 * video and audio, and the other has audio only. Each call gets a promise backed by a
 * CompletableFuture: settle waits for its value, and rejection returns the code it was rejected
 * with. Device events go to the events queue in the order they are sent, so a test can poll for
 * names such as onFinishTrimming. Each output file must equal byte for byte what samplesStamped
 * gathers, which is the input's video samples and then its audio samples whose timestamps fall in
 * the range.
 */
package com.zalrilia.videotrimmer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.JsHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoTrimmerModuleTest {
    /** 4 s, 32x24 turned 90°, a keyframe each second, with 4.128 s of AAC audio. */
    private static final String VIDEO = new File("src/test/resources/video.mp4").getAbsolutePath();
    /**
     * An audio track with no video track, which the module must treat as an invalid file.
     */
    private static final String AUDIO_ONLY = new File("src/test/resources/audio.mp4").getAbsolutePath();

    /**
     * A LinkedBlockingQueue accepts events from whatever thread emits them. poll waits up to 30
     * seconds and returns null if no event arrives.
     */
    private final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
    private JsHost host;
    private VideoTrimmerModule trimmer;

    /**
     * Records the request code of the last finishActivity call, with -1 meaning none, so a test
     * can check that closeEditor finishes request 0x1001. The class is public and static so that
     * Robolectric can create it without an enclosing test instance.
     */
    public static class RecordingActivity extends Activity {
        int finishedRequest = -1;

        @Override
        public void finishActivity(int requestCode) {
            finishedRequest = requestCode;
            super.finishActivity(requestCode);
        }
    }

    @Before
    public void start() {
        // Every event goes out under the emitter name VideoTrim. The events are told apart by the
        // map's name entry, and the payload sits under data, as the polls below read them.
        host = new JsHost((name, data) -> {
            assertEquals("VideoTrim", name);
            events.add((ReadableMap) data);
        });
        trimmer = (VideoTrimmerModule) host.module("VideoTrimmer");
    }

    @Test
    public void isValidFileWantsAReadableFileWithAVideoTrack() throws Exception {
        // This zero-byte file exists and can be read but holds no tracks, so it must be judged
        // invalid by its content and not by whether it exists.
        File empty = File.createTempFile("empty", ".mp4");
        assertEquals(true, settle(p -> trimmer.isValidFile(VIDEO, p)));
        assertEquals(false, settle(p -> trimmer.isValidFile(AUDIO_ONLY, p)));
        assertEquals(false, settle(p -> trimmer.isValidFile(empty.getPath(), p)));
        // A missing file also resolves false instead of rejecting the promise.
        assertEquals(false, settle(p -> trimmer.isValidFile(VIDEO + ".missing", p)));
    }

    @Test
    public void getVideoInfoDescribesTheFile() throws Exception {
        ReadableMap info = (ReadableMap) settle(p -> trimmer.getVideoInfo(VIDEO, p));
        assertEquals(new File(VIDEO).length(), info.getDouble("fileSize"), 0);
        // Duration is in milliseconds. The value 4128 matches the 4.128 s of audio, not the 4 s of
        // video.
        assertEquals(4128, info.getDouble("duration"), 0);
        assertEquals(VIDEO, info.getString("path"));
        // Rotation comes back as 90, while width and height stay the stored 32 by 24 and are not
        // swapped.
        assertEquals(90, info.getInt("rotation"));
        assertEquals(32, info.getInt("width"));
        assertEquals(24, info.getInt("height"));
        assertEquals("video/avc", info.getString("mimeType"));

        // getVideoInfo rejects a file without video as INVALID_FILE, whereas isValidFile only
        // resolves false for it.
        assertEquals("INVALID_FILE", rejection(p -> trimmer.getVideoInfo(AUDIO_ONLY, p)));
    }

    @Test
    public void testRotationReadsTheFirstVideoTrack() throws Exception {
        ReadableMap result = (ReadableMap) settle(p -> trimmer.testRotation(VIDEO, p));
        assertEquals(90, result.getInt("rotation"));
        assertEquals("video/avc", result.getString("mimeType"));

        assertEquals("NO_VIDEO_TRACK", rejection(p -> trimmer.testRotation(AUDIO_ONLY, p)));
    }

    @Test
    public void trimVideoWritesTheSamplesOfTheRange() throws Exception {
        // Times are given in seconds, while samplesStamped takes microseconds, so 1 and 3 become
        // 1_000_000 and 3_000_000.
        ReadableMap result = (ReadableMap) settle(p -> trimmer.trimVideo(VIDEO, 1, 3, p));

        File output = new File(result.getString("outputPath"));
        assertArrayEquals(samplesStamped(VIDEO, 1_000_000, 3_000_000), Files.readAllBytes(output.toPath()));
        assertTrue(output.getPath().startsWith(host.app.getExternalFilesDir(null).getPath()));
        assertEquals(1, result.getDouble("startTime"), 0);
        assertEquals(3, result.getDouble("endTime"), 0);
        // Duration is end minus start, so 3 - 1 = 2 seconds.
        assertEquals(2, result.getDouble("duration"), 0);
        assertEquals(output.length(), result.getDouble("fileSize"), 0);
        // The event carries the same output path as the resolved value. If no event arrives, poll
        // returns null and getString throws, which fails the test.
        ReadableMap event = events.poll(30, SECONDS);
        assertEquals("onFinishTrimming", event.getString("name"));
        assertEquals(output.getPath(), event.getMap("data").getString("outputPath"));

        // A start between key frames cuts from the key frame before it, so the clip decodes.
        ReadableMap between = (ReadableMap) settle(p -> trimmer.trimVideo(VIDEO, 1.4, 3, p));
        // With a keyframe each second, 1.4 s falls back to the keyframe at 1 s, so this output
        // must equal the 1 to 3 s cut above.
        assertArrayEquals(samplesStamped(VIDEO, 1_000_000, 3_000_000),
                Files.readAllBytes(new File(between.getString("outputPath")).toPath()));
    }

    @Test
    public void trimVideoRejectsBadRequests() throws Exception {
        assertEquals("INVALID_FILE", rejection(p -> trimmer.trimVideo(AUDIO_ONLY, 0, 1, p)));
        // Equal start and end, 2 and 2, leave a range of zero length.
        assertEquals("INVALID_DURATION", rejection(p -> trimmer.trimVideo(VIDEO, 2, 2, p)));

        // Past the last video sample nothing is cut.
        assertEquals("TRIM_FAILED", rejection(p -> trimmer.trimVideo(VIDEO, 5, 6, p)));
        // The failure reaches JS twice: through the rejected promise and through an onError event
        // whose data carries the same errorCode.
        ReadableMap event = events.poll(30, SECONDS);
        assertEquals("onError", event.getString("name"));
        assertEquals("TRIM_FAILED", event.getMap("data").getString("errorCode"));
    }

    @Test
    public void trimsStartedBackToBackWriteTwoFiles() throws Exception {
        CompletableFuture<Object> first = new CompletableFuture<>();
        CompletableFuture<Object> second = new CompletableFuture<>();
        // Both cuts are started before either settles. Each must get its own file holding only its
        // own range, so the two cuts must not share an output path or range state.
        trimmer.trimVideo(VIDEO, 0, 1, JsHost.promise(first));
        trimmer.trimVideo(VIDEO, 1, 3, JsHost.promise(second));

        File firstFile = new File(((ReadableMap) first.get(30, SECONDS)).getString("outputPath"));
        File secondFile = new File(((ReadableMap) second.get(30, SECONDS)).getString("outputPath"));
        assertNotEquals(firstFile, secondFile);
        // The range 0 to 1 s takes the samples stamped from 0 to 1_000_000 µs, with both bounds
        // included.
        assertArrayEquals(samplesStamped(VIDEO, 0, 1_000_000), Files.readAllBytes(firstFile.toPath()));
        assertArrayEquals(samplesStamped(VIDEO, 1_000_000, 3_000_000), Files.readAllBytes(secondFile.toPath()));
    }

    @Test
    public void showEditorTrimsUpToTheFileEnd() throws Exception {
        host.resumeActivity(Activity.class);
        // An endTime of 10 lies past the file's end, so the result is clamped to 4.128 s and the
        // cut runs to the last sample.
        ReadableMap result = (ReadableMap) settle(p -> trimmer.showEditor(VIDEO,
                JavaOnlyMap.of("startTime", 2.0, "endTime", 10.0), p));

        assertEquals(2, result.getDouble("startTime"), 0);
        // The tolerance allows for rounding when the file's duration is turned into seconds.
        assertEquals(4.128, result.getDouble("endTime"), 1e-9);
        assertArrayEquals(samplesStamped(VIDEO, 2_000_000, 4_128_000),
                Files.readAllBytes(new File(result.getString("outputPath")).toPath()));
        // onShow must be sent before the cut's onFinishTrimming.
        assertEquals("onShow", events.poll(30, SECONDS).getString("name"));
        assertEquals("onFinishTrimming", events.poll(30, SECONDS).getString("name"));
    }

    @Test
    public void showEditorRejectsBadRequests() throws Exception {
        assertEquals("NO_ACTIVITY", rejection(p -> trimmer.showEditor(VIDEO, null, p)));
        host.resumeActivity(Activity.class);
        assertEquals("INVALID_FILE", rejection(p -> trimmer.showEditor(AUDIO_ONLY, null, p)));
        // A start of 5 s lies past the end of the 4.128 s file, so no range is left.
        assertEquals("INVALID_DURATION",
                rejection(p -> trimmer.showEditor(VIDEO, JavaOnlyMap.of("startTime", 5.0), p)));
        // A maxDuration of 3 s is shorter than the range the module takes when no start or end is
        // given, so the request is refused.
        assertEquals("DURATION_TOO_LONG",
                rejection(p -> trimmer.showEditor(VIDEO, JavaOnlyMap.of("maxDuration", 3.0), p)));
    }

    @Test
    public void closeEditorFinishesTheEditorRequest() throws Exception {
        RecordingActivity activity = host.resumeActivity(RecordingActivity.class);

        // trimmer::closeEditor fits Consumer<Promise> because closeEditor takes only a promise.
        assertEquals(true, settle(trimmer::closeEditor));
        assertEquals(0x1001, activity.finishedRequest);
        assertEquals("onHide", events.poll(30, SECONDS).getString("name"));
    }

    @Test
    public void editorResultCancelsOrCutsAgain() throws Exception {
        Activity activity = host.resumeActivity(Activity.class);
        // This call cuts and settles its promise. events.clear then drops onShow and that cut's
        // events, so the polls below see only what the activity result causes.
        settle(p -> trimmer.showEditor(VIDEO, JavaOnlyMap.of("startTime", 1.0), p));
        events.clear();

        // RESULT_OK for the editor's request 0x1001 with no intent cuts again over the whole file.
        // The range 0 to 10_000_000 µs takes every sample of the 4.128 s input.
        host.activityResult(activity, 0x1001, Activity.RESULT_OK, null);
        ReadableMap again = events.poll(30, SECONDS);
        assertEquals("onFinishTrimming", again.getString("name"));
        assertArrayEquals(samplesStamped(VIDEO, 0, 10_000_000),
                Files.readAllBytes(new File(again.getMap("data").getString("outputPath")).toPath()));

        // The cut that showEditor starts may settle its promise too, so every call is recorded.
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // The proxy records each Promise call as its method name and first argument, such as
        // "reject USER_CANCELLED". It returns null, which suits Promise's void methods.
        Promise recording = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[] {Promise.class}, (proxy, method, args) -> calls.add(method.getName() + " " + args[0]));
        trimmer.showEditor(VIDEO, JavaOnlyMap.of("startTime", 1.0), recording);
        // The checks below do not wait, so both the rejection and the onCancel event must happen
        // during activityResult. anyMatch scans the whole queue because other events may come
        // first.
        host.activityResult(activity, 0x1001, Activity.RESULT_CANCELED, null);
        assertTrue(calls.contains("reject USER_CANCELLED"));
        assertTrue(events.stream().anyMatch(e -> e.getString("name").equals("onCancel")));
    }

    /** The bytes of the video samples, then the audio samples, stamped from startUs to endUs. */
    static byte[] samplesStamped(String path, long startUs, long endUs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Track> tracks = MovieCreator.build(path).getTracks();
        // Video tracks are read before audio tracks, whatever their order in the file, so the
        // bytes come out in that order.
        for (String handler : new String[] {"vide", "soun"}) {
            for (Track track : tracks) {
                if (!track.getHandler().equals(handler)) {
                    continue;
                }
                // time counts the track's timescale units up to the start of each sample. For
                // example, at a timescale of 1000, a sample starting at 1500 units gives 1500 *
                // 1_000_000 / 1000 = 1_500_000 µs, and the division rounds down.
                long time = 0;
                for (int i = 0; i < track.getSamples().size(); i++) {
                    long us = time * 1_000_000 / track.getTrackMetaData().getTimescale();
                    Sample sample = track.getSamples().get(i);
                    // Both bounds are included, so a sample stamped exactly at endUs, such as the
                    // keyframe at 1 s in a 0 to 1 s range, is kept.
                    if (us >= startUs && us <= endUs) {
                        sample.writeTo(Channels.newChannel(bytes));
                    }
                    time += track.getSampleDurations()[i];
                }
            }
        }
        // An empty result would match an output file that holds nothing, so a range that selects
        // no samples fails here instead.
        assertFalse(bytes.size() == 0);
        return bytes.toByteArray();
    }

    /**
     * Waits up to 30 seconds. A timeout throws TimeoutException, and a rejection throws
     * ExecutionException wrapping JsHost.Rejected.
     */
    static Object settle(Consumer<Promise> call) throws Exception {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        call.accept(JsHost.promise(settled));
        return settled.get(30, SECONDS);
    }

    static String rejection(Consumer<Promise> call) {
        // If the call resolves, or does not settle within 30 seconds, assertThrows fails the test.
        ExecutionException e = assertThrows(ExecutionException.class, () -> settle(call));
        return ((JsHost.Rejected) e.getCause()).code;
    }
}
