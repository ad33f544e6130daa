/*
 * Static helpers: a photo-access check based on an image query and the read-media permission, an
 * MD5 hex digest the downloader uses for cache names, and extension extraction from a URL path.
 * Each method catches its own exceptions and returns a fallback string.
 */
package com.example.luckutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.security.MessageDigest;

public class Utils {
    /**
     * Returns full below API 33 without checking. Otherwise a null cursor gives none, and a
     * granted READ_MEDIA_IMAGES gives full whatever the count. Without that permission, 0 rows
     * give none, and any rows, for example 3 visible images, give partial.
     */
    public static String checkPhotoAccessStatus(Context context) {
        // Android 13+ (API 33+) 使用新权限模型
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "full";
        }

        try {
            // 尝试查询媒体库来检测权限状态
            String[] projection = new String[]{MediaStore.Images.Media._ID};
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = context.getContentResolver().query(
                queryUri,
                projection,
                null,
                null,
                null
            );

            if (cursor == null) {
                return "none";
            }

            int count = cursor.getCount();
            cursor.close();

            // 授予了全部照片权限即为全权限，不论设备上有多少照片
            // 部分权限模式下只能查询到用户选择的照片
            // 未授权时 cursor 为 null 或返回 0 条结果
            if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return "full";
            } else if (count == 0) {
                return "none";
            } else {
                // 部分权限模式（只返回用户选择的照片）
                return "partial";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "error";
    }

    /**
     * Hashes the bytes in the platform default charset and formats each of the 16 digest bytes as
     * two lowercase hex digits, giving 32 characters, with -1 printed as ff. Returns the empty
     * string if the digest fails.
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();

            for (byte b : array) {
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileExtensionFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null) return "";

            // 获取文件名部分
            String filename = path.substring(path.lastIndexOf('/') + 1);

            // 处理查询参数或片段
            if (filename.contains(".")) {
                String extension = filename.substring(filename.lastIndexOf('.') + 1);
                // 移除可能附加的查询参数或片段
                String[] parts = extension.split("[!\\?]");

                // getPath already excludes query and fragment, so the split mostly strips a !
                // suffix: /img/a.JPG!thumb gives jpg. A last segment without a dot gives the empty
                // string.
                return parts[0].toLowerCase(); // 统一转为小写

            }
        } catch (Exception e) {
            // 解析失败时返回空后缀
        }
        return "";
    }
}
