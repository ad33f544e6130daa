package com.example.luckutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppStore {
    private static final int OPPO_COMMENT_MIN_VERSION = 84000; // 支持评论页的最低商店版本

    // 跳转vivo应用商店评论
    public static boolean jumpToVIVOComment(Activity activity, String packageName) {
        return start(activity, "market://details?id=" + packageName + "&th_name=need_comment", "com.bbk.appstore");
    }

    // 跳转OPPO应用商店评论（只能打开调用方自己的包）
    public static boolean jumpToOPPOComment(Activity activity) {
        String[] markets = {"com.heytap.market", "com.oppo.market"}; // 老机型为 com.oppo.market
        for (String market : markets) {
            try {
                if (activity.getPackageManager().getPackageInfo(market, 0).versionCode >= OPPO_COMMENT_MIN_VERSION) {
                    return start(activity, "oaps://mk/developer/comment?pkg=" + activity.getPackageName(), market);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装，尝试下一个
            }
        }
        return false;
    }

    // 跳转荣耀应用商店评论
    public static boolean jumpToHonorComment(Activity activity, String packageName) {
        return start(activity, "honormarket://details?id=" + packageName, "com.hihonor.appmarket");
    }

    private static boolean start(Activity activity, String url, String marketPackage) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(marketPackage);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
