/*
 * Decides whether a local video file is HDR by running up to two independent probes and returning
 * true as soon as either finds an HDR marker. isHdrVideo first validates the path, then on API 24+
 * asks checkWithMediaExtractor to inspect the first video track's MediaFormat, and falls back to
 * checkWithMediaMetadataRetriever when that finds nothing. Both probes accept HLG or ST2084 color
 * transfer, BT2020 color standard combined with an HEVC-like type, or a string that isHdrFormat
 * recognises. The probes share only static constants, so calls need no ordering and each one opens
 * and releases its own native reader.
 */
package io.dcloud.uniplugin.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * HDR视频检测器 - 支持杜比、HDR10、HLG等格式识别
 */
public class HdrVideoDetector {
    /**
     * Log tag for every message from this class, including parse failures that are otherwise
     * swallowed.
     */
    private static final String TAG = "HdrVideoDetector";

    // 手动定义HDR相关常量（兼容所有版本）
    private static final int METADATA_KEY_MIMETYPE_VALUE = MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
    private static final int METADATA_KEY_VIDEO_CODEC_VALUE = MediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC_MIME_TYPE; // API 35+
    // 颜色传输特性常量
    private static final int COLOR_TRANSFER_ST2084 = MediaFormat.COLOR_TRANSFER_ST2084; // HDR10传输特性
    private static final int COLOR_TRANSFER_HLG = MediaFormat.COLOR_TRANSFER_HLG;     // HLG传输特性
    // 颜色标准特性常量
    private static final int COLOR_STANDARD_BT2020 = MediaFormat.COLOR_STANDARD_BT2020;   // BT2020常量
    /**
     * Second color-standard value accepted next to COLOR_STANDARD_BT2020 in both probes.
     */
    private static final int COLOR_STANDARD_BT2020_CONSTANT = 14; // BT2020替代值

    // HDR格式相关键（非官方字段）
    private static final String KEY_HDR_FORMAT_STRING = "hdr-format";
    /**
     * These three keys and the one below are looked up by name only in the extractor probe,
     * together with the extra literal keys listed there.
     */
    private static final String KEY_HDR_DYNAMIC_INFO = "hdr-dynamic-info";
    private static final String KEY_HDR_INFO = "hdr-info";
    private static final String KEY_VENDOR_HDR_INFO = "vendor.hdr-info";

    /**
     * 判断视频是否为HDR格式（兼容API 24）
     * @param filePath 视频文件路径
     * @return true=HDR视频，false=SDR视频
     */
    public static boolean isHdrVideo(String filePath) {
        // A null or empty path reports SDR without touching the file system or any media API.
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "文件不存在: " + filePath);
            return false;
        }

        // 方案1：使用MediaExtractor（API 24+支持）
        boolean isHdr = false;
        // The extractor probe is skipped below API 24, leaving the retriever probe as the only
        // check there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isHdr = checkWithMediaExtractor(filePath);
            if (isHdr) {
                Log.d(TAG, "MediaExtractor检测到HDR");
                return true;
            }
        }

        // 方案2：使用MediaMetadataRetriever
        isHdr = checkWithMediaMetadataRetriever(filePath);
        if (isHdr) {
            Log.d(TAG, "MediaMetadataRetriever检测到HDR");
            return true;
        }

        return false;
    }

    /**
     * 使用MediaExtractor检测（API 24+），只检查第一条视频轨
     */
    private static boolean checkWithMediaExtractor(String filePath) {
        // Created before the try block so the finally clause can always release it, including when
        // setDataSource throws.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);

            // 遍历所有轨道寻找视频轨
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Only the first track whose MIME starts with "video/" is examined, because the
                // break at the end of this block stops the loop. Audio or subtitle tracks placed
                // before it are skipped.
                if (mime != null && mime.startsWith("video/")) {
                    // 检查颜色传输特性（关键判断项）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                            int colorTransfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
                            // 匹配HLG或HDR10传输特性
                            if (colorTransfer == COLOR_TRANSFER_HLG || colorTransfer == COLOR_TRANSFER_ST2084) {
                                return true;
                            }
                        }
                    }
                    // 补充检测：通过HDR静态元数据标识
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (format.containsKey(MediaFormat.KEY_HDR_STATIC_INFO)) {
                            return true;
                        }
                    }

                    // 自定义HDR格式键检测
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 检测HDR格式字符串相关键
                        String[] hdrFormatKeys = {
                                KEY_HDR_FORMAT_STRING,
                                KEY_HDR_DYNAMIC_INFO,
                                KEY_HDR_INFO,
                                KEY_VENDOR_HDR_INFO,
                                // 其他可能的字段
                                "hdr-type",
                                "hdr-format-type",
                                "android.hdr.format",
                                "hdr-standard",
                                "color-hdr"
                        };

                        // Each key's value is tried first as a string through the keyword filter.
                        // If it is stored as an integer, the ClassCastException path treats any
                        // positive value as HDR.
                        for (String key : hdrFormatKeys) {
                            if (format.containsKey(key)) {
                                try {
                                    String hdrValue = format.getString(key);
                                    // 检测是否包含杜比/HDR相关关键词
                                    if (hdrValue != null && isHdrFormat(hdrValue)) {
                                        return true;
                                    }
                                } catch (ClassCastException e) {
                                    // 可能值不是字符串，尝试获取整数
                                    try {
                                        Integer hdrValue = format.getInteger(key);
                                        if (hdrValue > 0) {
                                            return true;
                                        }
                                    } catch (Exception ignored) {
                                        // 忽略异常
                                    }
                                }
                            }
                        }
                    }

                    // 颜色标准检测（作为补充）
                    if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                        int colorStandard = format.getInteger(MediaFormat.KEY_COLOR_STANDARD);
                        if (colorStandard == COLOR_STANDARD_BT2020 || colorStandard == COLOR_STANDARD_BT2020_CONSTANT) {
                            // For example, a "video/hevc" track whose color transfer is SDR but
                            // whose color standard is BT2020 still returns true here.
                            if (mime != null && (mime.contains("hevc") || mime.contains("h265") || mime.contains("dolby"))) {
                                return true;
                            }
                            // 杜比视界的MIME类型
                            if (mime != null && mime.contains("dvhe")) {
                                return true;
                            }
                        }
                    }

                    // Ends the scan after the first video track, even when none of the checks
                    // above matched.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file or an unsupported container, counts as "not
            // HDR" instead of propagating.
            Log.e(TAG, "MediaExtractor解析失败", e);
            return false;
        } finally {
            try {
                extractor.release();
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * 使用MediaMetadataRetriever检测（API 24+）
     */
    private static boolean checkWithMediaMetadataRetriever(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 检测颜色传输特性
                int colorTransfer = parseIntSafely(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER)); // 颜色传输特性
                if (colorTransfer == COLOR_TRANSFER_ST2084 || colorTransfer == COLOR_TRANSFER_HLG) {
                    return true;
                }

                // Read now but only used in the BT2020 plus HEVC check further down, after the
                // string-based checks have had their chance.
                int colorStandard = parseIntSafely(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_STANDARD)); // 颜色标准

                // 补充检测HDR格式字符串（API 30+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Reads metadata key 34 only on API 30 and above and accepts it when its
                        // text contains one of the HDR keywords.
                        String hdrFormatStr = retriever.extractMetadata(34);
                        if (hdrFormatStr != null && isHdrFormat(hdrFormatStr)) {
                            return true;
                        }
                    } catch (Exception ignored) {
                        // 忽略异常，继续其他检测
                    }
                }

                // 扩展判断：通过视频编码和MIME类型补充
                String videoCodec = null;
                String mimeType = null;
                try {
                    // If the constant-based read throws, the same value is retried through
                    // reflection, and null is left when that also fails.
                    mimeType = retriever.extractMetadata(METADATA_KEY_MIMETYPE_VALUE);
                } catch (Exception ignored) {
                    // 降级为按键名反射获取
                    try {
                        mimeType = extractMetadataByKey(retriever, "mime");
                    } catch (Exception ignored2) {
                        mimeType = null;
                    }
                }
                try {
                    videoCodec = retriever.extractMetadata(METADATA_KEY_VIDEO_CODEC_VALUE);
                } catch (Exception ignored) {
                    try {
                        videoCodec = extractMetadataByKey(retriever, "video-codec");
                    } catch (Exception ignored2) {}
                }

                // 编码信息中的杜比/HDR特征
                if (videoCodec != null) {
                    // The codec text is lowercased here, so "Dolby" and "HDR" match regardless of
                    // case.
                    String codecLower = videoCodec.toLowerCase();
                    // 杜比视界关键词判断
                    if (codecLower.contains("dolby") || codecLower.contains("dvhe")) {
                        return true;
                    }
                    if (codecLower.contains("hdr")) {
                        return true;
                    }
                }

                // BT2020颜色标准 + HEVC编码
                if (colorStandard == COLOR_STANDARD_BT2020 || colorStandard == COLOR_STANDARD_BT2020_CONSTANT) {
                    if (mimeType != null && (mimeType.contains("hevc") || mimeType.contains("h265"))) {
                        return true;
                    }
                    // This comparison uses videoCodec as returned, not the lowercased copy made
                    // above.
                    if (videoCodec != null && (videoCodec.contains("hevc") || videoCodec.contains("h265"))) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions are logged and the method falls through to return false after the finally
            // clause releases the retriever.
            Log.e(TAG, "MediaMetadataRetriever解析失败", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * 通过键名字符串解析元数据（用映射表转换为整数键后反射调用）
     */
    private static String extractMetadataByKey(MediaMetadataRetriever retriever, String key) {
        try {
            // Reflection looks up the public extractMetadata(int) and invokes it with the code
            // mapped from the string key.
            Method method = MediaMetadataRetriever.class.getMethod("extractMetadata", int.class);
            Map<String, Integer> keyMap = new HashMap<>();
            keyMap.put("mime", METADATA_KEY_MIMETYPE_VALUE);
            keyMap.put("video-codec", METADATA_KEY_VIDEO_CODEC_VALUE);
            keyMap.put("video-format", 6);

            // A key missing from the map, such as anything other than the three names put above,
            // yields null without invoking anything.
            Integer code = keyMap.get(key);
            if (code != null) {
                return (String) method.invoke(retriever, code);
            }
        } catch (Exception e) {
            // Reflection failures are logged at debug level only, and the caller receives null.
            Log.d(TAG, "反射获取元数据失败: " + key);
        }
        return null;
    }

    /**
     * 判断HDR格式字符串是否包含杜比/HDR相关关键词
     */
    private static boolean isHdrFormat(String hdrFormatStr) {
        if (hdrFormatStr == null) return false;
        // Matching is by case-insensitive substring, so "Dolby Vision" matches on "dolby" and any
        // text containing "pq" also matches.
        String lower = hdrFormatStr.toLowerCase();
        return lower.contains("hdr") ||
               lower.contains("hlg") ||
               lower.contains("pq") ||
               lower.contains("st2084") ||
               lower.contains("dolby") ||
               lower.contains("dvhe") ||
               lower.contains("bt2020");
    }

    /**
     * 安全解析字符串为int（避免异常）
     */
    private static int parseIntSafely(String value) {
        // Returns -1 for null and for text that is not a plain integer, for example "6" gives 6
        // while "6.0" gives -1.
        if (value == null) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
