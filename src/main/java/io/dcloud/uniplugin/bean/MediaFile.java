/*
 * Mutable record of one picked or uploaded media file. Name, path and MIME type come from the
 * constructor. Dimensions, duration, size, the two upload results and the thumbnail path are
 * filled in later through setters.
 */
package io.dcloud.uniplugin.bean;

/**
 * 选中或上传的媒体文件信息
 */
public class MediaFile {
    private String fileName;
    private String filePath;
    private String mimeType;
    /**
     * width, height, duration and fileSize keep Java's default 0 until their setters run, so 0
     * here means not yet set.
     */
    private int width;
    private int height;
    private long duration;
    private long fileSize;
    // 上传结果 JSON（fileId、fileUrl）
    private String uploadResult;
    // 视频首帧上传结果 JSON
    private String firstShotResult;
    /**
     * Stays null until setCachedThumbnailPath is called; nothing else in this class writes it.
     */
    private String cachedThumbnailPath;

    /**
     * Only these three fields are set at construction; every other field starts as 0 or null.
     */
    public MediaFile(String fileName, String filePath, String mimeType) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * filePath is the only constructor field with a setter; fileName and mimeType cannot change
     * after construction.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(String uploadResult) {
        this.uploadResult = uploadResult;
    }

    public String getFirstShotResult() {
        return firstShotResult;
    }

    public void setFirstShotResult(String firstShotResult) {
        this.firstShotResult = firstShotResult;
    }

    public String getCachedThumbnailPath() {
        return cachedThumbnailPath;
    }

    public void setCachedThumbnailPath(String cachedThumbnailPath) {
        this.cachedThumbnailPath = cachedThumbnailPath;
    }
}
