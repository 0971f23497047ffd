/*
 * Saves a Bitmap as a compressed temp file in the cache directory, choosing the extension from the
 * format and returning null instead of throwing.
 */
package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Bitmap2FileUtil {
    /**
     * Writes the bitmap to a new file in the app's cache directory. Returns null when it can't be
     * written.
     */
    public static File bitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, Context context) {
        // Any format other than PNG or JPEG gets .webp, including the separate lossy and lossless
        // WEBP constants.
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        try {
            // createTempFile inserts a unique random part between prefix and suffix, so two calls
            // in the same millisecond still get distinct files.
            File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", suffix, context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A failed compress leaves an empty or partial file behind, so it is deleted
                // before null is returned.
                if (!bitmap.compress(format, quality, out)) {
                    file.delete();
                    return null;
                }
            }
            return file;
        } catch (IOException e) {
            Log.e("Bitmap2FileUtil", "保存图片失败：" + e.getMessage());
            return null;
        }
    }
}
