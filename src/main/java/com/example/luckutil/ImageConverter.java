/*
 * Converts an image file that BitmapFactory can decode into a JPEG beside the source. It returns a
 * ConvertResult holding either an error message or the new path, the source's pixel size and the
 * output's byte count. One options object drives two decodes: a bounds-only pass for the size,
 * then a full decode whose bitmap is compressed. The source file is left in place.
 */
package com.example.luckutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageConverter {

    /**
     * 将WebP图片转换为JPG
     *
     * @param srcPath WebP文件路径
     * @param quality JPG压缩质量（0-100）
     * @return 转换结果，成功时包含JPG文件路径，失败时包含错误信息
     */
    public static ConvertResult convertWebpToJpg(String srcPath, int quality) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 1. 检查源文件
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                return new ConvertResult("源文件不存在: " + srcPath);
            }

            // 2. 获取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag set, decodeFile fills outWidth and outHeight without allocating
            // pixels, so the reported size comes from this pass and not from the bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // 3. 设置解码选项
            options.inJustDecodeBounds = false;

            // 4. 读取文件流并解码WebP
            inputStream = new FileInputStream(srcFile);
            // The reused options now ask for a full bitmap; null here means the data could not be
            // decoded, and the finally block still closes the open input stream.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (bitmap == null) {
                return new ConvertResult("无法解码WebP文件: " + srcPath);
            }

            // 5. 生成输出文件名（yyyyMMdd_HHmmssSSS）
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
            // The name is only the current time: 8 date digits, an underscore and 9 time digits
            // down to the millisecond. It does not depend on the source name.
            String timestamp = sdf.format(new Date());
            String outputFileName = timestamp + ".jpg";

            // 6. 确定保存目录（源文件同目录）
            File outputDir = srcFile.getParentFile();
            File outputFile = new File(outputDir, outputFileName);

            // 7. 压缩并保存为JPG
            outputStream = new FileOutputStream(outputFile);
            // compress takes a quality from 0 to 100; Main always passes 90.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

            if (!success) {
                return new ConvertResult("JPG压缩失败: " + outputFile.getAbsolutePath());
            }

            // 8. 获取输出文件信息
            long fileSize = outputFile.length();

            return new ConvertResult(
                    outputFile.getAbsolutePath(),
                    originalWidth,
                    originalHeight,
                    fileSize
            );

        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException becomes an error result; other exceptions leave the method after
            // the finally block has run.
            return new ConvertResult("IO异常: " + e.getMessage());
        } finally {
            // 9. 关闭流
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
