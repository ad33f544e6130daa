package com.example.luckutil;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class GalleryUtils {
    /**
     * 打开系统相册
     *
     * @return 是否成功打开
     */
    public static boolean openSystemGallery(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
