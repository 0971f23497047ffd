/*
 * Cuts a time range out of a video file by copying its compressed audio and video samples into a
 * new MP4 on a background thread. trimVideo starts the worker and returns a TrimTask; the copy
 * loop polls that task's flag and the thread's interrupt status through checkCancelled. trim opens
 * the extractor and muxer, moves the start forward to the first video key frame inside the range,
 * and rebases every copied sample onto that key frame. It then reads back the duration of the
 * result. Completion or failure is reported through TrimCallback only while the task is not
 * cancelled, and any run that ends without a non-empty output deletes the output file.
 */
package io.dcloud.uniplugin.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Android MediaExtractor/MediaMuxer 视频流复制裁剪器；不转码、不重新编码。 */
public final class VideoTrimmerUtil {
    private static final String TAG = "VideoTrimmerUtil";
    /**
     * Starting size of the direct sample buffer, 8 MiB; a track's declared maximum input size can
     * raise it.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024 * 1024;
    /**
     * Hard 64 MiB ceiling: a larger declared input size or reported sample size fails the trim
     * instead of growing the buffer.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024 * 1024;

    public interface TrimCallback {
        void onProgress(double progress01);
        /** 仅成功完成时调用一次；取消或失败时不会调用。 */
        void onCompleted(String outputPath, long actualStartMs, long actualDurationMs);
        void onFailed(Exception exception);
    }

    /** 任务句柄；cancel() 会中断复制循环，并由后台线程删除半成品。 */
    public static final class TrimTask {
        /**
         * Shared by reference with the copy loop, so setting it stops that loop at its next
         * checkCancelled call.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Volatile so that cancel() on another thread sees the attached worker; it stays null
         * until attach runs.
         */
        private volatile Thread workerThread;

        private void attach(Thread thread) { workerThread = thread; }

        /**
         * Sets the flag before interrupting, so whichever check the worker reaches first ends it
         * with a CancellationException; repeated calls are harmless.
         */
        public void cancel() {
            cancelled.set(true);
            Thread thread = workerThread;
            if (thread != null) thread.interrupt();
        }

        public boolean isCancelled() { return cancelled.get(); }
    }

    private VideoTrimmerUtil() {}

    /**
     * 启动后台视频裁剪任务。回调都在后台线程执行；callback 可为 null。
     * 没有成功生成输出数据时删除半成品输出。
     */
    public static TrimTask trimVideo(String inputPath, String outputPath, long startMs,
                                     long endMs, TrimCallback callback) {
        TrimTask task = new TrimTask();
        // Every callback runs on this worker thread, not on the caller's thread.
        Thread thread = new Thread(() -> {
            // Milliseconds become the microseconds MediaExtractor uses; for example, startMs 1500
            // becomes 1,500,000 µs.
            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            try {
                TrimResult result = trim(inputPath, outputPath, startUs, endUs, callback, task.cancelled);
                // A cancel that arrives after trim has returned still suppresses the callbacks;
                // progress is forced to 1.0 here because the copy loop caps it at 0.99.
                if (!task.isCancelled() && callback != null) {
                    notifyProgress(callback, 1.0);
                    callback.onCompleted(result.outputPath, result.actualStartMs, result.actualDurationMs);
                }
            } catch (CancellationException exception) {
                Log.d(TAG, "裁剪任务已取消");
            } catch (Exception exception) {
                Log.e(TAG, "裁剪失败", exception);
                if (!task.isCancelled() && callback != null) callback.onFailed(exception);
            }
        }, "acme-video-trimmer");
        // Attached before start so that cancel() can interrupt the thread from the moment the task
        // is returned.
        task.attach(thread);
        thread.start();
        return task;
    }

    private static TrimResult trim(String inputPath, String outputPath, long startUs, long endUs,
                                   TrimCallback callback, AtomicBoolean cancelled) throws IOException {
        // Rejects a negative start and an empty or reversed range, such as start 5000 ms with end
        // 5000 ms.
        if (startUs < 0 || endUs <= startUs) throw new IllegalArgumentException("无效的裁剪时间范围");
        File outputFile = new File(outputPath);
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("无法创建裁剪缓存目录");
        // Removing an existing file up front means a later failure never leaves an older result at
        // this path.
        if (outputFile.exists() && !outputFile.delete()) throw new IOException("无法覆盖已有裁剪文件");
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        boolean success = false;
        try {
            checkCancelled(cancelled);
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Maps extractor track indexes to muxer track indexes; only video and audio tracks are
            // added and selected, so other tracks are neither read nor written.
            Map<Integer, Integer> muxerTrackMap = new HashMap<>();
            int videoTrack = -1;
            int maxInputSize = 0;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/"))) continue;
                int muxerIndex = muxer.addTrack(format);
                muxerTrackMap.put(index, muxerIndex);
                extractor.selectTrack(index);
                // The first video track becomes the reference for the key-frame search and for
                // progress; any later video tracks are still copied.
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = index;
                // Keeps the largest declared sample size among copied tracks so the first buffer
                // can hold any sample they promise.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxInputSize = Math.max(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            if (videoTrack < 0) throw new IOException("文件中没有可裁剪的视频轨道");
            if (maxInputSize > MAX_BUFFER_SIZE) throw new IOException("视频单帧数据过大，无法安全裁剪");
            int rotation = readVideoRotation(inputPath);
            // Only the three right-angle rotations are passed to the muxer; any other value leaves
            // the default orientation.
            if (rotation == 90 || rotation == 180 || rotation == 270) muxer.setOrientationHint(rotation);

            // 以目标范围内第一个视频关键帧作为起点；所有轨道共用该时间轴，
            // 早于该关键帧的样本不写入。
            long startKeyFrameUs = findNextVideoSyncTime(extractor, videoTrack, startUs, endUs, cancelled);
            // A key frame at or past the end, or no key frame at all, yields no playable video, so
            // the trim fails before the muxer starts.
            if (startKeyFrameUs < 0 || startKeyFrameUs >= endUs) {
                throw new IOException("所选范围内没有可用的视频关键帧，请调整开始时间");
            }
            // The search advanced the extractor past the key frame, so this rewinds all selected
            // tracks; the loop then skips any earlier audio.
            extractor.seekTo(startKeyFrameUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            muxerStarted = true;
            ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(DEFAULT_BUFFER_SIZE, maxInputSize));
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            Map<Integer, Long> lastOutputTimeByTrack = new HashMap<>();
            // Progress is measured against the range actually copied; for example, start 2 s, key
            // frame at 2.5 s and end 10 s give 7,500,000 µs.
            long trimDurationUs = endUs - startKeyFrameUs;
            long lastPtsUs = 0;
            int writtenSamples = 0;
            int lastProgress = -1;
            while (true) {
                checkCancelled(cancelled);
                // getSampleSize needs API 28, so older devices rely on the first buffer. Growth at
                // least doubles: an 8 MiB buffer meeting a 10 MiB sample becomes 16 MiB, and it
                // never exceeds 64 MiB.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    long sampleSize = extractor.getSampleSize();
                    if (sampleSize > buffer.capacity()) {
                        if (sampleSize > MAX_BUFFER_SIZE) throw new IOException("视频样本超过最大缓冲区限制");
                        buffer = ByteBuffer.allocateDirect((int) Math.min(MAX_BUFFER_SIZE,
                                Math.max(sampleSize, buffer.capacity() * 2L)));
                    }
                }
                ((Buffer) buffer).clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) break;
                if (sampleSize > buffer.capacity()) {
                    throw new IOException("视频样本大于当前缓冲区");
                }
                long sampleTime = extractor.getSampleTime();
                int sampleTrack = extractor.getSampleTrackIndex();
                int flags = extractor.getSampleFlags();
                // The first sample of any track past the end time stops copying for all tracks
                // together.
                if (sampleTime > endUs) break;
                // Dropping samples earlier than the key frame keeps any track from starting before
                // the video.
                if (sampleTime < startKeyFrameUs) {
                    if (!extractor.advance()) break;
                    continue;
                }
                // 加密样本无法直接流复制。
                if ((flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                    throw new IOException("不支持裁剪加密视频");
                }
                Integer outputTrack = muxerTrackMap.get(sampleTrack);
                if (outputTrack != null) {
                    // Output time starts at zero at the key frame; with the key frame at 2.5 s, a
                    // sample at 3.1 s is written at 600,000 µs.
                    long outputTimeUs = sampleTime - startKeyFrameUs;
                    Long previousTime = lastOutputTimeByTrack.get(sampleTrack);
                    // For example, an audio sample mapped to 1000 µs right after one already
                    // written at 1000 µs is written at 1001 µs.
                    if (sampleTrack != videoTrack && previousTime != null && outputTimeUs <= previousTime) {
                        // 逐轨保证输出时间戳单调递增，避免 muxer 拒绝写入；视频轨含 B 帧时
                        // 显示时间按解码顺序本就不递增，保持原值。
                        outputTimeUs = previousTime + 1;
                    }
                    lastOutputTimeByTrack.put(sampleTrack, outputTimeUs);
                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    bufferInfo.presentationTimeUs = outputTimeUs;
                    // Only the key-frame flag is passed on to the muxer; the extractor's other
                    // flags are dropped.
                    bufferInfo.flags = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(outputTrack, buffer, bufferInfo);
                    lastPtsUs = Math.max(lastPtsUs, outputTimeUs);
                    if (sampleTrack == videoTrack) {
                        writtenSamples++;
                        // For example, output time 3,750,000 µs in a 7,500,000 µs range gives 50,
                        // reported as 0.5; the value is clamped to 0–99 and sent only when the
                        // whole percentage changes.
                        int progress = trimDurationUs > 0
                                ? (int) Math.min(99, Math.max(0, outputTimeUs * 100 / trimDurationUs))
                                : 99;
                        if (progress != lastProgress) {
                            notifyProgress(callback, progress / 100.0);
                            lastProgress = progress;
                        }
                    }
                }
                if (!extractor.advance()) break;
            }
            // Audio alone is not a result; at least one video sample must have been written.
            if (writtenSamples == 0) throw new IOException("裁剪范围内没有可写入的视频帧");
            muxer.stop();
            // Cleared right after a successful stop so the finally block does not stop the muxer a
            // second time.
            muxerStarted = false;
            // Once this is set the file is kept, even if its duration cannot be read.
            success = outputFile.exists() && outputFile.length() > 0;
            if (!success) throw new IOException("裁剪输出文件为空");
            long actualDurationMs = readVideoDuration(outputPath);
            // Falls back to the largest written timestamp; for example, 2,400 µs gives 2 ms, and
            // anything under 1000 µs gives 1 ms.
            if (actualDurationMs <= 0) actualDurationMs = Math.max(1, lastPtsUs / 1000L);
            // The reported start is the key frame time, which can be later than the requested
            // start.
            return new TrimResult(outputPath, startKeyFrameUs / 1000L, actualDurationMs);
        } catch (Throwable error) {
            // Rethrows every error unchanged, checked or not, so a CancellationException still
            // reaches trimVideo as itself after the finally block has cleaned up.
            throw sneakyThrow(error);
        } finally {
            // Failures while stopping or releasing the muxer are only logged, so the extractor is
            // still released and a partial file is still deleted.
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception exception) {
                        Log.w(TAG, "停止 MediaMuxer 失败", exception);
                    }
                }
                try {
                    muxer.release();
                } catch (Exception exception) {
                    Log.w(TAG, "释放 MediaMuxer 失败", exception);
                }
            }
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception exception) {
                    Log.w(TAG, "释放 MediaExtractor 失败", exception);
                }
            }
            // 未成功时删除半成品输出。
            if (!success && outputFile.exists() && !outputFile.delete()) {
                Log.w(TAG, "无法删除失败的裁剪文件: " + outputPath);
            }
        }
    }

    private static long findNextVideoSyncTime(MediaExtractor extractor, int videoTrack,
                                              long startUs, long endUs,
                                              AtomicBoolean cancelled) {
        // Jumps to the first sync sample at or after startUs, then walks the samples of all
        // selected tracks until a video key frame appears.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
        while (true) {
            checkCancelled(cancelled);
            int sampleTrack = extractor.getSampleTrackIndex();
            long sampleTime = extractor.getSampleTime();
            // Returns -1 at the end of the stream or once samples reach endUs.
            if (sampleTrack < 0 || sampleTime < 0 || sampleTime >= endUs) return -1;
            if (sampleTrack == videoTrack && (extractor.getSampleFlags()
                    & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                return sampleTime;
            }
            if (!extractor.advance()) return -1;
        }
    }

    private static int readVideoRotation(String inputPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputPath);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation counts as 0; a non-numeric value throws, is logged, and also
            // yields 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception exception) {
            Log.w(TAG, "读取视频旋转信息失败", exception);
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private static long readVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing or unreadable duration metadata yields 0, which trim replaces with its own
            // estimate.
            return value == null ? 0 : Long.parseLong(value);
        } catch (Exception exception) {
            Log.w(TAG, "读取裁剪后视频时长失败", exception);
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private static void notifyProgress(TrimCallback callback, double progress) {
        if (callback == null) return;
        try {
            callback.onProgress(Math.max(0, Math.min(1, progress)));
        } catch (RuntimeException exception) {
            // 进度回调异常只记录，不影响裁剪。
            Log.w(TAG, "裁剪进度回调异常", exception);
        }
    }

    private static void checkCancelled(AtomicBoolean cancelled) {
        // Either the task flag or an interrupt of the worker counts as cancellation.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("视频裁剪已取消");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Carries trim's three result values back to the worker, which passes them to onCompleted.
     */
    private static final class TrimResult {
        final String outputPath;
        final long actualStartMs;
        final long actualDurationMs;
        TrimResult(String outputPath, long actualStartMs, long actualDurationMs) {
            this.outputPath = outputPath;
            this.actualStartMs = actualStartMs;
            this.actualDurationMs = actualDurationMs;
        }
    }
}
