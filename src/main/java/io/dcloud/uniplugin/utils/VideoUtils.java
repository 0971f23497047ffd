/*
 * Static, stateless video helpers. One saves a video's first frame as a JPEG in the cache through
 * Bitmap2FileUtil. Two resolve app-specific picture and movie directories. compressVideo
 * re-encodes a video at a fixed size and bit rate, blocking the caller until done. It leaves
 * videos that HdrVideoDetector flags as HDR untouched and asks VideoCompressorUtil for the
 * orientation first.
 */
package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class VideoUtils {
    private static final String TAG = "VideoUtils";
    // 压缩后的长边、短边与码率
    private static final int COMPRESS_MAJOR = 1280;
    private static final int COMPRESS_MINOR = 720;
    /**
     * Bit rate in bits per second: 2,000,000 is 2 Mbps.
     */
    private static final long COMPRESS_BIT_RATE = 2_000_000L;

    /**
     * 保存视频第一帧为 JPEG，返回其路径；取不到时返回 ""。
     */
    public static String getVideoSnapShotUrl(Context context, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The time argument is in microseconds, so 0 asks for the frame at the very start.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) return "";
            File file = Bitmap2FileUtil.bitmapToFile(frame, Bitmap.CompressFormat.JPEG, 90, context);
            // The JPEG is written at quality 90 into the cache directory. A null from
            // Bitmap2FileUtil becomes "", matching every other failure path here.
            return file == null ? "" : file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "获取视频首帧失败：" + e.getMessage());
            return "";
        } finally {
            // release runs on success and failure alike, and any exception it throws is swallowed
            // so it cannot replace the return value.
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /** 拍照保存目录 */
    public static String getImagePath(Context context) {
        return appDir(context, Environment.DIRECTORY_PICTURES);
    }

    /** 录像保存目录 */
    public static String getVideoPath(Context context) {
        return appDir(context, Environment.DIRECTORY_MOVIES);
    }

    private static String appDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        // getExternalFilesDir returns null when external storage is unavailable, so the same type
        // name is used under internal storage instead.
        if (dir == null) dir = new File(context.getFilesDir(), type);
        // The mkdirs result is ignored; the path is returned whether or not the directory could be
        // created.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 重新编码为更小的视频，阻塞直到结束。HDR 视频不重新编码，原样返回；输出尺寸随横竖屏而定。
     */
    public static File compressVideo(Context context, String videoPath) throws IOException {
        File input = new File(videoPath);
        if (HdrVideoDetector.isHdrVideo(videoPath)) {
            return input;
        }
        // Orientation decides which side gets 1280. A landscape source is encoded at 1280x720, a
        // portrait one at 720x1280.
        boolean landscape = VideoCompressorUtil.isVideoLandscape(videoPath);
        File dir = new File(context.getCacheDir(), "compress");
        dir.mkdirs();
        // The millisecond timestamp keeps successive outputs apart in the shared cache/compress
        // directory.
        File output = new File(dir, "compressed_" + System.currentTimeMillis() + ".mp4");
        DefaultVideoStrategy strategy = DefaultVideoStrategy
                .exact(landscape ? COMPRESS_MAJOR : COMPRESS_MINOR, landscape ? COMPRESS_MINOR : COMPRESS_MAJOR)
                .bitRate(COMPRESS_BIT_RATE)
                .build();
        try {
            // transcode() returns a Future, and get() blocks this thread until the transcoder
            // finishes or fails.
            Transcoder.into(output.getAbsolutePath())
                    .addDataSource(videoPath)
                    .setVideoTrackStrategy(strategy)
                    .setListener(new TranscoderListener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted(int successCode) {
                        }

                        @Override
                        public void onTranscodeCanceled() {
                        }

                        @Override
                        public void onTranscodeFailed(Throwable exception) {
                            // Failures are only logged here; the caller learns of them through the
                            // ExecutionException from get().
                            Log.e(TAG, "视频压缩失败：" + exception.getMessage());
                        }
                    })
                    .transcode()
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            // The partial output is removed before the failure is rethrown as IOException, so
            // callers never see a half-written file.
            output.delete();
            throw new IOException("视频压缩失败", e);
        }
        // 无需转码时不写输出，仍用原视频
        return output.length() > 0 ? output : input;
    }
}
