/*
 * Exposes video checks and trimming to React Native JavaScript under the module name VideoTrimmer.
 * Each file check opens a MediaExtractor on the path to find tracks, duration and rotation. A trim
 * request (showEditor or trimVideo) is validated on the calling thread and then passed to
 * performCustomTrim. performCustomTrim starts a new thread, which calls
 * trimVideoWithAudioAndRotation to copy compressed samples into an MP4 through MediaMuxer without
 * re-encoding, then settles the promise and emits a "VideoTrim" device event. showEditor stores
 * its promise and source path in fields, and an activity-result listener reads them when a result
 * with TRIM_REQUEST_CODE arrives.
 */
package com.zalrilia.videotrimmer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the promise, path and options of the latest showEditor call for use by the activity-result
 * listener, while each trim itself runs on its own new thread with its own promise.
 */
public class VideoTrimmerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "VideoTrimmer";
    /**
     * The listener matches this request code in onActivityResult, and closeEditor passes it to
     * finishActivity; the listener ignores results carrying any other code.
     */
    private static final int TRIM_REQUEST_CODE = 0x1001;
    
    private final ReactApplicationContext reactContext;
    /**
     * Set by showEditor and read by the activity-result listener; only the listener's cancel
     * branch sets it back to null.
     */
    private Promise trimPromise;
    private String currentSourcePath;
    private ReadableMap currentOptions;

    public VideoTrimmerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Java runs field initialisers before the constructor body, so mActivityEventListener is
        // already non-null when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name, but sendEvent emits every event under the
        // separate name "VideoTrim".
        return "VideoTrimmer";
    }

    /**
     * Validates the file, reads the trim range and the limit from options, then starts the trim
     * directly. The promise is rejected here on any validation failure, or settled later on the
     * trim thread; this method opens no editor screen.
     */
    @ReactMethod
    public void showEditor(String filePath, ReadableMap options, Promise promise) {
        try {
            Log.d(TAG, "showEditor called with path: " + filePath);
            
            Activity currentActivity = getCurrentActivity();
            // Without an activity the call is rejected before any field is stored or event sent.
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No current activity");
                return;
            }

            if (!isValidVideoFile(filePath)) {
                promise.reject("INVALID_FILE", "Source file is not a valid video file");
                return;
            }

            // Stored before the trim starts, so that an activity result for TRIM_REQUEST_CODE can
            // reuse the same promise and path.
            this.trimPromise = promise;
            this.currentSourcePath = filePath;
            this.currentOptions = options;

            // Enviar evento de inicio
            sendEvent("onShow", null);

            // Defaults are the whole file with a 60 s limit. getVideoDuration returns
            // milliseconds, so dividing by 1000.0 gives seconds: 95,500 ms becomes 95.5 s. If the
            // duration can't be read it is 0, and with no endTime option the range then fails the
            // duration check below.
            double startTime = 0;
            double endTime = getVideoDuration(filePath) / 1000.0;
            double maxDuration = 60.0;

            if (options != null) {
                if (options.hasKey("startTime")) {
                    startTime = options.getDouble("startTime");
                }
                if (options.hasKey("endTime")) {
                    // A requested end past the file's length is clamped: endTime 120 on a 95.5 s
                    // file gives 95.5.
                    endTime = Math.min(options.getDouble("endTime"), endTime);
                }
                if (options.hasKey("maxDuration")) {
                    maxDuration = options.getDouble("maxDuration");
                }
            }

            // With start 10, end 95.5 and the default 60 s limit, the duration is 85.5 and the
            // call is rejected as too long; start 40 gives 55.5, which proceeds.
            double duration = endTime - startTime;
            if (duration <= 0) {
                promise.reject("INVALID_DURATION", "End time must be greater than start time");
                return;
            }
            if (duration > maxDuration) {
                promise.reject("DURATION_TOO_LONG", "Trimmed video exceeds maximum duration");
                return;
            }

            Log.d(TAG, "Starting trim: " + startTime + "s to " + endTime + "s (duration: " + duration + "s)");
            
            // Trim con audio y rotación
            performCustomTrim(filePath, startTime, endTime, promise);
            
        } catch (Exception e) {
            // Only synchronous failures reach this catch; errors on the trim thread are handled by
            // performCustomTrim's own catch.
            Log.e(TAG, "Error in showEditor", e);
            promise.reject("EDITOR_ERROR", e.getMessage());
        }
    }

    /**
     * Same file and range checks as showEditor, but with no activity check, options, length clamp
     * or maximum, and it stores no fields. An endTime beyond the file just lets the copy run to
     * the end of the stream.
     */
    @ReactMethod
    public void trimVideo(String sourcePath, double startTime, double endTime, Promise promise) {
        try {
            Log.d(TAG, "trimVideo called - source: " + sourcePath + ", start: " + startTime + "s, end: " + endTime + "s");
            
            if (!isValidVideoFile(sourcePath)) {
                promise.reject("INVALID_FILE", "Source file is not a valid video file");
                return;
            }

            double duration = endTime - startTime;
            if (duration <= 0) {
                promise.reject("INVALID_DURATION", "End time must be greater than start time");
                return;
            }

            Log.d(TAG, "Trimming video: " + startTime + "s to " + endTime + "s (duration: " + duration + "s)");

            performCustomTrim(sourcePath, startTime, endTime, promise);

        } catch (Exception e) {
            Log.e(TAG, "Error in trimVideo", e);
            promise.reject("TRIM_ERROR", e.getMessage());
        }
    }

    /**
     * Resolves on both paths and never rejects: any exception maps to false, and isValidVideoFile
     * already returns false for its own failures.
     */
    @ReactMethod
    public void isValidFile(String filePath, Promise promise) {
        try {
            boolean isValid = isValidVideoFile(filePath);
            Log.d(TAG, "File validation: " + filePath + " -> " + isValid);
            promise.resolve(isValid);
        } catch (Exception e) {
            Log.e(TAG, "Error checking file validity", e);
            promise.resolve(false);
        }
    }

    /**
     * Reports fileSize in bytes and duration in milliseconds, unlike trim results, which report
     * seconds. Only the first video track supplies rotation, width, height and mimeType.
     */
    @ReactMethod
    public void getVideoInfo(String filePath, Promise promise) {
        try {
            if (!isValidVideoFile(filePath)) {
                promise.reject("INVALID_FILE", "File is not a valid video");
                return;
            }
            
            WritableMap info = createNewResultMap();
            File file = new File(filePath);
            info.putDouble("fileSize", file.length());
            // getVideoDuration opens its own extractor; if that read fails, the duration is 0 and
            // no error is raised.
            info.putDouble("duration", getVideoDuration(filePath));
            info.putString("path", filePath);
            
            // Agregar información de rotación
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filePath);
                // rotation is written as 0 when the first video track has no rotation-degrees key,
                // while width and height are left out when their keys are absent.
                int rotation = 0;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        if (format.containsKey("rotation-degrees")) {
                            rotation = format.getInteger("rotation-degrees");
                        }
                        info.putInt("rotation", rotation);
                        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                            info.putInt("width", format.getInteger(MediaFormat.KEY_WIDTH));
                        }
                        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                            info.putInt("height", format.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        info.putString("mimeType", mime);
                        Log.d(TAG, "Video info - Rotation: " + rotation + "\u00b0, Width: " + 
                              format.getInteger(MediaFormat.KEY_WIDTH) + ", Height: " + 
                              format.getInteger(MediaFormat.KEY_HEIGHT));
                        // The break keeps any later video track from overwriting the first one's
                        // fields.
                        break;
                    }
                }
            } finally {
                // Release runs even when setDataSource throws, and that exception then reaches the
                // outer catch as INFO_ERROR.
                extractor.release();
            }
            
            promise.resolve(info);
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting video info", e);
            promise.reject("INFO_ERROR", e.getMessage());
        }
    }

    /**
     * finishActivity affects only an activity that this one started with TRIM_REQUEST_CODE; onHide
     * is sent and the promise resolves true whether or not such an activity exists.
     */
    @ReactMethod
    public void closeEditor(Promise promise) {
        try {
            Log.d(TAG, "closeEditor called");
            
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.finishActivity(TRIM_REQUEST_CODE);
            }
            
            sendEvent("onHide", null);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error closing editor", e);
            promise.reject("CLOSE_ERROR", e.getMessage());
        }
    }

    /**
     * A file passes only if it exists, is non-empty and readable, and MediaExtractor finds at
     * least one track whose MIME type starts with "video/". Every failure returns false instead of
     * throwing, including a null path, for which new File throws inside the try.
     */
    private boolean isValidVideoFile(String filePath) {
        try {
            File file = new File(filePath);
            // These file checks run first, so MediaExtractor is never opened on a missing or empty
            // file.
            if (!file.exists() || file.length() == 0 || !file.canRead()) {
                Log.e(TAG, "File validation failed: " + filePath);
                return false;
            }
            
            // Verificar si es un archivo de video compatible
            android.media.MediaExtractor extractor = new android.media.MediaExtractor();
            try {
                extractor.setDataSource(filePath);
                int numTracks = extractor.getTrackCount();
                boolean hasVideoTrack = false;
                
                for (int i = 0; i < numTracks; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        hasVideoTrack = true;
                        break;
                    }
                }
                
                Log.d(TAG, "Video validation - hasVideo: " + hasVideoTrack + ", tracks: " + numTracks);
                return hasVideoTrack;
                
            } finally {
                extractor.release();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error validating video file: " + filePath, e);
            return false;
        }
    }

    /**
     * Takes the longest KEY_DURATION over all tracks, audio included, which are in microseconds,
     * and divides by 1000 to return milliseconds: a 95,500,000 us video track with 95,520,000 us
     * audio gives 95,520. Any failure, and a file with no duration keys, gives 0.
     */
    private long getVideoDuration(String filePath) {
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            int numTracks = extractor.getTrackCount();
            
            long duration = 0;
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    long trackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    if (trackDuration > duration) {
                        duration = trackDuration;
                    }
                }
            }
            
            return duration / 1000L; // Convertir a milisegundos
        } catch (Exception e) {
            Log.e(TAG, "Error getting video duration", e);
            return 0L;
        } finally {
            extractor.release();
        }
    }

    /**
     * Returns the rotation-degrees of the first video track that has the key, or 0 if none has it.
     * Unlike getVideoInfo, a video track without the key doesn't stop the search.
     */
    private int getVideoRotation(String filePath) {
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            int numTracks = extractor.getTrackCount();
            
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    if (format.containsKey("rotation-degrees")) {
                        int rotation = format.getInteger("rotation-degrees");
                        Log.d(TAG, "Video rotation: " + rotation + " degrees");
                        return rotation;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Error getting video rotation", e);
            return 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * Each call runs the trim on a new thread, so the calling thread returns at once. startTime
     * and endTime are in seconds. The given promise is resolved on a non-empty output and rejected
     * in the catch otherwise, and onFinishTrimming or onError is emitted to match.
     */
    private void performCustomTrim(String inputPath, double startTime, double endTime, Promise promise) {
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting custom trim process...");
                Log.d(TAG, "Source: " + inputPath);
                Log.d(TAG, "Trim range: " + startTime + "s to " + endTime + "s");

                // Crear nombre de archivo de salida
                String outputFileName = "trimmed_video_" + 
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";
                
                // Usar directorio de archivos externos
                File outputDir = reactContext.getExternalFilesDir(null);
                // getExternalFilesDir can return null when shared storage is unavailable;
                // app-internal storage is used instead.
                if (outputDir == null) {
                    outputDir = reactContext.getFilesDir();
                }
                
                if (!outputDir.exists()) {
                    // The mkdirs result is only logged; if the directory still doesn't exist,
                    // createTempFile throws and the trim is rejected.
                    boolean created = outputDir.mkdirs();
                    Log.d(TAG, "Output directory created: " + created);
                }
                
                // The date has one-second resolution, so a unique suffix and .mp4 are added to it:
                // createTempFile makes a new file that no other trim has.
                File outputFile = File.createTempFile(outputFileName, ".mp4", outputDir);
                String outputPath = outputFile.getAbsolutePath();
                
                Log.d(TAG, "Output file path: " + outputPath);

                // Convertir segundos a microsegundos
                long startTimeUs = (long) (startTime * 1000000);
                long endTimeUs = (long) (endTime * 1000000);
                
                Log.d(TAG, "Trim in microseconds: " + startTimeUs + " to " + endTimeUs);

                // Blocking call: all extractor and muxer work for this trim happens on this
                // thread.
                boolean success = trimVideoWithAudioAndRotation(inputPath, outputPath, startTimeUs, endTimeUs);
                
                // Both checks are needed: trimVideoWithAudioAndRotation only logs errors from
                // stopping the muxer, so an output file that is missing or empty is caught here.
                if (success && outputFile.exists() && outputFile.length() > 0) {
                    // Trim exitoso
                    double duration = endTime - startTime;
                    
                    Log.d(TAG, "Custom trim completed successfully!");
                    Log.d(TAG, "Output: " + outputPath);
                    Log.d(TAG, "File size: " + outputFile.length() + " bytes");
                    Log.d(TAG, "Duration: " + duration + " seconds");
                    
                    WritableMap result = createNewResultMap();
                    result.putString("outputPath", outputPath);
                    result.putDouble("startTime", startTime);
                    result.putDouble("endTime", endTime);
                    result.putDouble("duration", duration);
                    result.putDouble("fileSize", outputFile.length());
                    
                    // Enviar evento y resolver promise
                    sendEvent("onFinishTrimming", createNewResultMapFrom(result));
                    // The event and the promise each get their own copy, because a
                    // WritableNativeMap is consumed once it is handed to the bridge.
                    promise.resolve(createNewResultMapFrom(result));
                } else {
                    // Trim falló
                    if (outputFile.exists()) {
                        // The partial file is deleted before the throw, and the throw sends this
                        // case to the same catch as every other error.
                        boolean deleted = outputFile.delete();
                        Log.d(TAG, "Deleted invalid output file: " + deleted);
                    }
                    throw new Exception("Video trimming failed - output file not created properly");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Custom trim failed", e);
                // Listeners get onError with the same code the promise is rejected with; a null
                // exception message shows up as the text "null".
                sendEvent("onError", createNewErrorMap("TRIM_FAILED", e.getMessage()));
                promise.reject("TRIM_FAILED", "Video trimming failed: " + e.getMessage());
            }
        }).start();
    }

    // Trim con audio y rotación preservada
    private boolean trimVideoWithAudioAndRotation(String inputPath, String outputPath, long startTimeUs, long endTimeUs) {
        // Copies compressed samples of one video track, and at most one audio track, between
        // startTimeUs and endTimeUs into a new MP4 without decoding. The whole video pass runs
        // first, then audio from the same extractor after a seek back, so the muxer gets all video
        // samples before any audio. Resources are released in finally on every path.
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        android.media.MediaMuxer muxer = null;
        
        try {
            Log.d(TAG, "=== STARTING VIDEO TRIM WITH ROTATION ===");
            
            // Verificar si el archivo de entrada existe y es legible
            File inputFile = new File(inputPath);
            if (!inputFile.exists() || !inputFile.canRead()) {
                Log.e(TAG, "Cannot read input file");
                return false;
            }
            
            // Inicializar extractor
            extractor.setDataSource(inputPath);
            
            // When several tracks share a type, the last one found wins, since each later match
            // overwrites the index and format.
            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;
            int videoRotation = 0;
            
            // Buscar pistas y obtener información de rotación
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    videoFormat = format;
                    
                    // Obtener información de rotación
                    if (format.containsKey("rotation-degrees")) {
                        videoRotation = format.getInteger("rotation-degrees");
                    }
                    Log.d(TAG, "Video track found - rotation: " + videoRotation + " degrees");
                } else if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                    Log.d(TAG, "Audio track found");
                }
            }
            
            // An audio-only file stops here, before the muxer creates an output file.
            if (videoTrackIndex == -1) {
                Log.e(TAG, "No video track found");
                return false;
            }
            
            // Crear muxer
            muxer = new android.media.MediaMuxer(outputPath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // Aplicar rotación al muxer
            if (videoRotation != 0) {
                // The source rotation is kept as a display hint in the container; the sample data
                // itself is copied unrotated.
                muxer.setOrientationHint(videoRotation);
                Log.d(TAG, "Setting output video rotation: " + videoRotation + " degrees");
            } else {
                Log.d(TAG, "No rotation needed (0 degrees)");
            }
            
            // Every addTrack call happens before start(), because MediaMuxer accepts new tracks
            // only before it starts.
            int muxerVideoTrack = muxer.addTrack(videoFormat);
            Log.d(TAG, "Video track added to muxer");
            
            int muxerAudioTrack = -1;
            // Audio is optional: if its format can't be added, muxerAudioTrack stays -1, the audio
            // pass is skipped and the clip has no sound.
            if (audioTrackIndex != -1 && audioFormat != null) {
                try {
                    muxerAudioTrack = muxer.addTrack(audioFormat);
                    Log.d(TAG, "Audio track added to muxer");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add audio track, continuing without audio: " + e.getMessage());
                }
            }
            
            // Iniciar muxer
            muxer.start();
            Log.d(TAG, "Muxer started");
            
            // Configurar y procesar pista de video
            extractor.selectTrack(videoTrackIndex);
            // CLOSEST_SYNC may land before startTimeUs. The clip then starts at that sync frame, so
            // its first frame decodes, and timestamps are shifted from it so they never go negative.
            extractor.seekTo(startTimeUs, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // getSampleTime after the seek is the sync frame's time, and min keeps startTimeUs
            // when the seek lands on or after it. For a start of 5,200,000 us with a sync frame at
            // 5,000,000, clipStartUs is 5,000,000.
            long clipStartUs = Math.min(startTimeUs, extractor.getSampleTime());
            
            // The same buffer and BufferInfo are reused for every sample of both passes.
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(2 * 1024 * 1024); // 2MB buffer
            android.media.MediaCodec.BufferInfo bufferInfo = new android.media.MediaCodec.BufferInfo();
            
            int videoFrameCount = 0;
            Log.d(TAG, "Processing video track...");
            
            while (true) {
                // offset goes back to 0 on every read because readSampleData writes from position
                // 0; a negative size marks the end of the selected track.
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                
                if (bufferInfo.size < 0) {
                    Log.d(TAG, "End of video stream");
                    break;
                }
                
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                
                // Verificar si hemos alcanzado el tiempo final
                if (bufferInfo.presentationTimeUs > endTimeUs) {
                    Log.d(TAG, "Reached end time: " + bufferInfo.presentationTimeUs);
                    break;
                }
                
                // Solo procesar frames dentro del rango
                if (bufferInfo.presentationTimeUs >= clipStartUs) {
                    // Only samples from startTimeUs on count; the lead-in from the sync frame does not.
                    if (bufferInfo.presentationTimeUs >= startTimeUs) {
                        videoFrameCount++;
                        // Progress is logged every 50 counted samples.
                        if (videoFrameCount % 50 == 0) {
                            Log.d(TAG, "Video samples written: " + videoFrameCount);
                        }
                    }
                    // Ajustar timestamp para que comience desde 0
                    bufferInfo.presentationTimeUs -= clipStartUs;
                    // Timestamps are shifted so the clip starts at zero. With a 5 s start on a
                    // sync frame, a sample at 5,033,000 us is written at 33,000 us.
                    muxer.writeSampleData(muxerVideoTrack, buffer, bufferInfo);
                }
                
                // advance() returning false also ends the loop, which normally happens at the end
                // of the stream.
                if (!extractor.advance()) {
                    Log.d(TAG, "Cannot advance to next sample");
                    break;
                }
            }
            
            Log.d(TAG, "Video processing completed. Samples written: " + videoFrameCount);
            // Unselecting video leaves only the audio track selected for the second pass.
            extractor.unselectTrack(videoTrackIndex);
            
            // Procesar pista de audio si existe
            if (audioTrackIndex != -1 && muxerAudioTrack != -1) {
                Log.d(TAG, "Processing audio track...");
                extractor.selectTrack(audioTrackIndex);
                // The extractor is at the end of the video pass, so it must seek back to the clip's
                // start before audio is read.
                extractor.seekTo(clipStartUs, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                
                // Audio is shifted by the same clipStartUs, so both tracks share one time origin:
                // an audio sample at 5,020,000 us is written at 20,000 us.
                int audioFrameCount = 0;
                while (true) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = extractor.readSampleData(buffer, 0);
                    
                    if (bufferInfo.size < 0) {
                        Log.d(TAG, "End of audio stream");
                        break;
                    }
                    
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();
                    
                    // Verificar si hemos alcanzado el tiempo final
                    if (bufferInfo.presentationTimeUs > endTimeUs) {
                        break;
                    }
                    
                    // Solo procesar frames dentro del rango
                    if (bufferInfo.presentationTimeUs >= clipStartUs) {
                        // Ajustar timestamp para que comience desde 0
                        bufferInfo.presentationTimeUs -= clipStartUs;
                        muxer.writeSampleData(muxerAudioTrack, buffer, bufferInfo);
                        // Every written audio sample is counted, lead-in included, but only the
                        // video count decides success.
                        audioFrameCount++;
                    }
                    
                    if (!extractor.advance()) {
                        break;
                    }
                }
                
                Log.d(TAG, "Audio processing completed. Samples written: " + audioFrameCount);
                extractor.unselectTrack(audioTrackIndex);
            }
            
            Log.d(TAG, "=== TRIM COMPLETED SUCCESSFULLY ===");
            Log.d(TAG, "Total video samples: " + videoFrameCount);
            Log.d(TAG, "Rotation applied: " + videoRotation + " degrees");
            // Success needs at least one written video sample from startTimeUs on. A range with no
            // such samples counts as failure even if audio or a lead-in was written.
            return videoFrameCount > 0;
            
        } catch (Exception e) {
            // Any exception, including one from a muxer write, returns false; performCustomTrim
            // then deletes whatever file was left.
            Log.e(TAG, "FATAL ERROR in trimVideoWithAudioAndRotation: " + e.getMessage(), e);
            return false;
        } finally {
            // Limpiar recursos
            try {
                // Each release sits in its own try, so a failure in one doesn't skip the other.
                extractor.release();
                Log.d(TAG, "Extractor released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing extractor", e);
            }
            
            try {
                if (muxer != null) {
                    // stop() must come before release() to finish the MP4 file. If the muxer never
                    // started, stop() throws and the error is only logged, after release() has run.
                    try {
                        muxer.stop();
                    } finally {
                        muxer.release();
                    }
                    Log.d(TAG, "Muxer stopped and released");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error releasing muxer", e);
            }
            
            // Registrar si el archivo de salida se creó
            File outputFile = new File(outputPath);
            // Existence is only logged here; performCustomTrim makes its own checks on the file.
            if (outputFile.exists()) {
                Log.d(TAG, "Output file created successfully. Size: " + outputFile.length() + " bytes");
            } else {
                Log.e(TAG, "Output file was NOT created: " + outputPath);
            }
        }
    }

    /**
     * Ignores the Intent and trims the stored source path from 0 to 10 seconds with the stored
     * promise. Nothing happens unless showEditor has stored both.
     */
    private void handleSystemTrimResult(Intent data) {
        Log.d(TAG, "System trim result received");
        if (trimPromise != null && currentSourcePath != null) {
            // Fallback a trim personalizado
            performCustomTrim(currentSourcePath, 0, 10, trimPromise);
        }
    }

    /**
     * Acts only on results carrying TRIM_REQUEST_CODE while trimPromise is set. RESULT_OK starts
     * handleSystemTrimResult; any other result code sends onCancel, rejects with USER_CANCELLED
     * and clears trimPromise, so later results are ignored.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == TRIM_REQUEST_CODE && trimPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    handleSystemTrimResult(data);
                } else {
                    // Usuario canceló
                    WritableMap error = createNewErrorMap("USER_CANCELLED", "User cancelled trimming");
                    sendEvent("onCancel", error);
                    trimPromise.reject("USER_CANCELLED", "User cancelled trimming");
                    trimPromise = null;
                }
            }
        }
    };

    // Métodos auxiliares para crear WritableMap
    private WritableMap createNewResultMap() {
        // Returns a new native map on each call, since each map is meant to be handed to the
        // bridge once.
        return new WritableNativeMap();
    }
    
    /**
     * Reports the rotation and MIME type of the first video track, with rotation 0 when its key is
     * absent. It resolves inside the loop and returns, so the reject after the loop runs only when
     * no track is video; the extractor is released on both paths.
     */
    @ReactMethod
    public void testRotation(String filePath, Promise promise) {
    try {
        Log.d(TAG, "=== ROTATION TEST ===");
        
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            
            int rotation = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                android.media.MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                
                if (mime.startsWith("video/")) {
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees");
                    }
                    
                    WritableMap result = new WritableNativeMap();
                    result.putInt("rotation", rotation);
                    result.putString("mimeType", mime);
                    
                    Log.d(TAG, "Detected rotation: " + rotation + " degrees");
                    Log.d(TAG, "MIME type: " + mime);
                    
                    promise.resolve(result);
                    return;
                }
            }
            
            promise.reject("NO_VIDEO_TRACK", "No video track found");
        } finally {
            extractor.release();
        }
        
    } catch (Exception e) {
        Log.e(TAG, "Rotation test failed: " + e.getMessage());
        promise.reject("ROTATION_TEST_FAILED", e.getMessage());
    }
}
    

    /**
     * This payload shape is shared by the onError and onCancel events.
     */
    private WritableMap createNewErrorMap(String errorCode, String message) {
        WritableMap map = new WritableNativeMap();
        map.putString("errorCode", errorCode);
        map.putString("message", message);
        return map;
    }

    /**
     * Copies the five trim-result keys into a new map; the source needs all five, because each key
     * is read without a presence check.
     */
    private WritableMap createNewResultMapFrom(WritableMap source) {
        WritableMap map = new WritableNativeMap();
        map.putString("outputPath", source.getString("outputPath"));
        map.putDouble("startTime", source.getDouble("startTime"));
        map.putDouble("endTime", source.getDouble("endTime"));
        map.putDouble("duration", source.getDouble("duration"));
        map.putDouble("fileSize", source.getDouble("fileSize"));
        return map;
    }

    /**
     * Every event goes out under the single name "VideoTrim", with its kind in "name" and a data
     * map rebuilt from a fixed set of known keys; any other key in params is dropped. Any
     * exception is only logged, so callers never see one from here.
     */
    private void sendEvent(String eventName, WritableMap params) {
        try {
            WritableMap event = new WritableNativeMap();
            event.putString("name", eventName);
            // Events with null params, such as onShow and onHide, carry only the name and no
            // "data" key.
            if (params != null) {
                WritableMap dataMap = new WritableNativeMap();
                if (params.hasKey("outputPath")) {
                    dataMap.putString("outputPath", params.getString("outputPath"));
                }
                if (params.hasKey("startTime")) {
                    dataMap.putDouble("startTime", params.getDouble("startTime"));
                }
                if (params.hasKey("endTime")) {
                    dataMap.putDouble("endTime", params.getDouble("endTime"));
                }
                if (params.hasKey("duration")) {
                    dataMap.putDouble("duration", params.getDouble("duration"));
                }
                if (params.hasKey("fileSize")) {
                    dataMap.putDouble("fileSize", params.getDouble("fileSize"));
                }
                if (params.hasKey("errorCode")) {
                    dataMap.putString("errorCode", params.getString("errorCode"));
                }
                if (params.hasKey("message")) {
                    dataMap.putString("message", params.getString("message"));
                }
                event.putMap("data", dataMap);
            }
            
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("VideoTrim", event);
            Log.d(TAG, "Event sent: " + eventName);
        } catch (Exception e) {
            Log.e(TAG, "Error sending event: " + eventName, e);
        }
    }
}
