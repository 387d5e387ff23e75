// Stand-in for the device's media extractor: a Robolectric shadow of android.media.MediaExtractor
// that reads real MP4 files with mp4parser, with only the members that VideoTrimmerModule calls.
// robolectric.properties puts it in force in every Robolectric run.
package com.zalrilia.videotrimmer;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@Implements(MediaExtractor.class)
public class ShadowMp4MediaExtractor {
    private List<Track> tracks = Collections.emptyList();
    /** Per track, each sample's time in microseconds. */
    private long[][] sampleTimesUs;
    /** Per track, the index of its current sample. */
    private int[] current;
    private final TreeSet<Integer> selected = new TreeSet<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = MovieCreator.build(path).getTracks();
        sampleTimesUs = new long[tracks.size()][];
        current = new int[tracks.size()];
        for (int t = 0; t < tracks.size(); t++) {
            long[] durations = tracks.get(t).getSampleDurations();
            long timescale = tracks.get(t).getTrackMetaData().getTimescale();
            sampleTimesUs[t] = new long[durations.length];
            long elapsed = 0;
            for (int i = 0; i < durations.length; i++) {
                sampleTimesUs[t][i] = elapsed * 1_000_000 / timescale;
                elapsed += durations[i];
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = tracks.get(index);
        String type = track.getSampleEntries().get(0).getType();
        // This stub's format holds only the MIME type, the duration and, for video, the size and
        // rotation. Android's MediaExtractor also gives keys such as the codec-specific csd-0 data
        // and, for audio, the sample rate and channel count.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type.equals("avc1") ? "video/avc"
                : type.equals("mp4a") ? "audio/mp4a-latm" : type);
        format.setLong(MediaFormat.KEY_DURATION,
                track.getDuration() * 1_000_000 / track.getTrackMetaData().getTimescale());
        if (track.getHandler().equals("vide")) {
            format.setInteger(MediaFormat.KEY_WIDTH, (int) track.getTrackMetaData().getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, (int) track.getTrackMetaData().getHeight());
            Matrix matrix = track.getTrackMetaData().getMatrix();
            int rotation = Matrix.ROTATE_90.equals(matrix) ? 90 : Matrix.ROTATE_180.equals(matrix) ? 180
                    : Matrix.ROTATE_270.equals(matrix) ? 270 : 0;
            if (rotation != 0) {
                format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
        }
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    /**
     * Every selected track moves to its sync sample closest to timeUs, the earlier one on a tie:
     * SEEK_TO_CLOSEST_SYNC, the one mode that the module uses.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is ignored. In Android's MediaExtractor, SEEK_TO_PREVIOUS_SYNC and
        // SEEK_TO_NEXT_SYNC go to the sync sample at or before, or at or after, timeUs, while in
        // this stub every mode takes the closest one.
        for (int t : selected) {
            int before = -1;
            int after = -1;
            for (int i = 0; i < sampleTimesUs[t].length && after < 0; i++) {
                if (isSync(t, i)) {
                    if (sampleTimesUs[t][i] <= timeUs) {
                        before = i;
                    } else {
                        after = i;
                    }
                }
            }
            boolean takeAfter = before < 0
                    || (after >= 0 && sampleTimesUs[t][after] - timeUs < timeUs - sampleTimesUs[t][before]);
            current[t] = takeAfter ? Math.max(after, 0) : before;
        }
    }

    /** Since API 21 the buffer's position and limit frame the sample that was read. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = currentTrack();
        if (t < 0) {
            return -1;
        }
        ByteBuffer sample = tracks.get(t).getSamples().get(current[t]).asByteBuffer();
        int size = sample.remaining();
        buffer.limit(buffer.capacity()).position(offset);
        buffer.put(sample).limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int t = currentTrack();
        return t < 0 ? -1 : sampleTimesUs[t][current[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = currentTrack();
        return t < 0 ? -1 : isSync(t, current[t]) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int t = currentTrack();
        if (t < 0) {
            return false;
        }
        current[t]++;
        return currentTrack() >= 0;
    }

    @Implementation
    protected void release() {
        for (Track track : tracks) {
            try {
                track.close();
            } catch (IOException ignored) {
                // Nothing is left to read from a track whose file does not close.
            }
        }
        tracks = Collections.emptyList();
        selected.clear();
    }

    /** The selected track whose next sample comes first in time, or -1 when all are read. */
    private int currentTrack() {
        int first = -1;
        for (int t : selected) {
            if (current[t] < sampleTimesUs[t].length
                    && (first < 0 || sampleTimesUs[t][current[t]] < sampleTimesUs[first][current[first]])) {
                first = t;
            }
        }
        return first;
    }

    /** mp4parser numbers sync samples from 1 and gives null when every sample is one. */
    private boolean isSync(int track, int index) {
        long[] sync = tracks.get(track).getSyncSamples();
        return sync == null || Arrays.binarySearch(sync, index + 1) >= 0;
    }
}
