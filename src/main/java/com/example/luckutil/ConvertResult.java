package com.example.luckutil;

/**
 * ImageConverter 的转换结果：成功时包含JPG文件路径、尺寸和大小，失败时包含错误信息
 */
public class ConvertResult {
    public final boolean success;
    public final String path;
    public final int width;
    public final int height;
    public final long fileSize;
    public final String error;

    public ConvertResult(String error) {
        this(false, null, 0, 0, 0, error);
    }

    public ConvertResult(String path, int width, int height, long fileSize) {
        this(true, path, width, height, fileSize, null);
    }

    private ConvertResult(boolean success, String path, int width, int height, long fileSize, String error) {
        this.success = success;
        this.path = path;
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
        this.error = error;
    }
}
