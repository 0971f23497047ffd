package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片压缩工具类
 * 目标：压缩后图片大小约在 1M 左右，最长边按 MAX_EDGE 采样
 */
public class ImageCompressor {

    // ===== 核心配置 =====
    private static final int MAX_EDGE = 3240; // 采样阈值：最长边超过该值时缩小

    // 压缩目标大小：1M
    private static final int TARGET_SIZE = 1024 * 1024;

    /**
     * 根据图片尺寸计算采样比例，宽高比不变。
     * @param width  原始图片宽度
     * @param height 原始图片高度
     * @return inSampleSize (缩放比例), 大于 1 时强制为偶数
     */
    private static int calculateSampleSize(int width, int height) {
        // Above the threshold the result is even. For example, 4000x3000 gives 4000/3240 = 1.23,
        // ceil 2. 7000 wide gives 2.16, ceil 3, bumped to 4. Any longest edge up to 3240 keeps 1.
        int targetDimension = Math.max(width, height);
        int inSampleSize = 1;

        if (targetDimension > MAX_EDGE) {
            // 计算实际需要缩小的倍数
            inSampleSize = (int) Math.ceil(targetDimension / (float) MAX_EDGE);
        }

        // 强制为偶数
        if (inSampleSize > 1 && inSampleSize % 2 != 0) {
            inSampleSize += 1;
        }

        return inSampleSize;
    }

    /**
     * 图片压缩函数：
     * 1) 采样解码到内存（避免 OOM）
     * 2) JPEG 质量逐步降低，直到大小接近 TARGET_SIZE（1M）
     *
     * @param srcPath 源图路径
     * @param context 上下文（未使用）
     * @return 压缩后的 Bitmap 对象，如果失败则返回 null
     */
    public static Bitmap compressTo1MNew(String srcPath,Context context) {
         // 1) 读取尺寸并计算采样率
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. An
        // unreadable file leaves them at -1, which yields a sample size of 1.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);

        final int sampleSize = ImageCompressor.calculateSampleSize(opts.outWidth, opts.outHeight);
        Log.i("文件采样率",String.valueOf(sampleSize));
         // 2) 实际解码
        BitmapFactory.Options realOpts = new BitmapFactory.Options();
        realOpts.inSampleSize = sampleSize;
        // RGB_565 uses 2 bytes per pixel and drops alpha.
        realOpts.inPreferredConfig = Bitmap.Config.RGB_565; // 低内存格式
        Bitmap sampledBitmap = BitmapFactory.decodeFile(srcPath, realOpts);
        if (sampledBitmap == null) {
            return null;
        }
        // 应用 EXIF 旋转（如果需要）
        Bitmap rotatedSampledBitmap = rotateBitmapByExif(sampledBitmap, srcPath);
        // 3) 质量循环压缩（步进 -10）
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        // 质量下限为 10，避免死循环
        rotatedSampledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The loop stops once the output is at most 1,150,976 bytes (1,048,576 + 102,400) or
        // quality reaches 10. It tries 90, 80, ... down to 10, so the result can still exceed the
        // target at quality 10.
        while (baos.size() > TARGET_SIZE + 100 * 1024 && quality > 10) { // 允许 100KB 的冗余
            baos.reset();
            quality -= 10;
            // 使用 JPEG 格式进行压缩
            rotatedSampledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // 已转成字节数组，回收旋转后的 Bitmap
        byte[] imagedata = baos.toByteArray();
        // The returned Bitmap is decoded from the JPEG bytes, so it carries the compression loss.
        // Its in-memory size is not the byte count measured above.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
        rotatedSampledBitmap.recycle();

        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 根据 EXIF 信息旋转 Bitmap
     *
     * @param bitmap 已解码的 Bitmap 对象
     * @param path 图片文件的路径
     * @return 旋转校正后的 Bitmap 对象
     */
    private static Bitmap rotateBitmapByExif(Bitmap bitmap, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();

            // Only the three rotations and the two single-axis flips are handled. Transpose,
            // transverse, normal and undefined all return the input unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                default:
                    // 不需要旋转或未定义角度，直接返回原 Bitmap
                    return bitmap;
            }

            // 创建新的 Bitmap 对象
            // 注意：Matrix 变换会复制像素数据，消耗内存和时间
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            // If EXIF cannot be read, the input Bitmap is returned unrotated.
            e.printStackTrace();
            // 读取 EXIF 失败，返回原 Bitmap
            return bitmap;
        }
    }

    /**
     * 获取 Bitmap 压缩后的文件大小
     * 性能提示：频繁压缩会影响性能，谨慎使用。
     *
     * @param bitmap 源 Bitmap
     * @param format 压缩格式 (JPEG, PNG, WEBP)
     * @param quality 压缩质量 (0-100)
     * @return 压缩后的字节数，失败时为 0
     */
    public static long getBitmapFileSize(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // A null bitmap returns 0, and so does a compression failure, after its stack trace is
        // printed.
        if (bitmap == null) {
            return 0;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long size = 0;
        try {
            bitmap.compress(format, quality, baos);
            size = baos.toByteArray().length;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 确保流被关闭
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }
}
