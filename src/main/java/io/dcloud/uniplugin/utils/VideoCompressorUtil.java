/*
 * Decides from a video file's metadata whether it displays wider than tall, swapping the stored
 * sides when the rotation tag is 90 or 270. Missing metadata and read failures both answer false.
 */
package io.dcloud.uniplugin.utils;

import android.media.MediaMetadataRetriever;
import android.util.Log;

public class VideoCompressorUtil {
    /**
     * 判断视频是横屏(true)还是竖屏(false)
     * 核心：读取视频宽高 → 宽>高=横屏，宽<高=竖屏
     */
    public static boolean isVideoLandscape(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath); // 加载视频
            // 读取视频宽度、高度
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // False stands for both portrait and unreadable videos, so callers cannot tell them
            // apart.
            if (widthStr == null || heightStr == null) return false; // 异常默认竖屏

            // Non-numeric metadata throws NumberFormatException, which is caught below and
            // answered false.
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);
            // A 90 or 270 degree rotation tag shows the stored frame turned, so its sides swap.
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Example: a stored 1920x1080 frame tagged 90 returns false, since height 1080 is not
            // greater than width 1920. A square frame is never landscape.
            if ("90".equals(rotationStr) || "270".equals(rotationStr)) return height > width;

            // 核心判断：宽 > 高 = 横屏；否则 竖屏
            return width > height;
        } catch (Exception e) {
            Log.e("VideoCheck", "判断横竖屏失败：" + e.getMessage());
            return false; // 异常默认竖屏
        } finally {
            try { retriever.release(); } catch (Exception ignored) {} // 释放资源，必须调用
        }
    }

}
