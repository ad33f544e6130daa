/*
 * Exposes device and file helpers to a uni-app page as module methods: moving files into
 * Downloads, media scans, listing user apps, a cached Android ID, opening this app's store page,
 * photo-access checks, image conversion and downloads into the cache. Several methods return a
 * fastjson JSONObject with a code field, while getAppList and download2Cache answer through a
 * callback. Downloads run on a static thread pool that download2Cache creates before calling
 * downloadFileAsync. That method names cache files by the URL's MD5 and reports through
 * DownloadCallback, whose results download2Cache turns into callback maps.
 */
package com.example.luckutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Main extends WXModule {
    /**
     * Shared by every module instance and created lazily by download2Cache; it must exist before
     * downloadFileAsync is called, since that method submits to it directly.
     */
    private static ExecutorService downloadExecutor;

    /**
     * Copies options.path into the public Downloads directory as title plus the old extension,
     * then deletes the source. For example, /a/rec.mp4 with title clip gives Downloads/clip.mp4,
     * while README or .nomedia keep their own names and title is ignored. A same-named file in
     * Downloads is overwritten. Only IOException becomes code fail.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject moveFile (JSONObject options) {
        Log.e("moveFile", "moveFile");
        try {
            String oldPath = options.getString("path");
            String title = options.getString("title");

            File oldFile = new File(oldPath);
            String oldFileName = oldFile.getName();
            String fileExtension = getFileExtension(oldFileName);

            String fileName;
            if (fileExtension == null || "".equals(fileExtension)) {
                fileName = oldFileName;
            } else {
                fileName = title + "." + fileExtension;
            }

            Log.e("moveFile", "fileName");

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File newFile = new File(downloadDir, fileName);
            String newPath = newFile.getPath();
            Log.e("moveFile", "newPath");

            try (InputStream in = new FileInputStream(oldFile);
                 OutputStream out = new FileOutputStream(newFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }

            // Reached only after try-with-resources has closed both streams, so a failed copy
            // never deletes the source; the success result is built whatever delete returns.
            oldFile.delete();

            JSONObject result = new JSONObject();
            result.put("code", "success");
            result.put("file_path", newPath);
            Log.e("moveFile", "success");
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            result.put("code", "fail");
            Log.e("moveFile", "fail");
            return result;
        }
    }

    /**
     * Broadcasts a media-scanner request for the path; success means the broadcast was sent, not
     * that scanning finished, and any exception gives code fail.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject refreshMedia (JSONObject options){
        Context context = mWXSDKInstance.getContext();

        try {
            String oldPath = options.getString("path");
            Log.e("refreshMedia", oldPath);
            File file = new File(oldPath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e){
            e.printStackTrace();
            JSONObject result = new JSONObject();
            result.put("code", "fail");
            Log.e("refreshMedia", "fail");
            return result;
        }

        JSONObject result = new JSONObject();
        result.put("code", "success");
        Log.e("refreshMedia", "success");
        return result;
    }

    /**
     * Returns the text after the last dot, never null: a.tar.gz gives gz, while .nomedia (dot only
     * at index 0), name. (nothing after the dot) and a name with no dot all give the empty string.
     */
    private String getFileExtension(String fileName) {
        if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
            return "";
        } else {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        }
    }

    /**
     * Collects the label and package of every installed application whose flags mark it neither as
     * a system app nor as an updated system app, then invokes the callback once. If an exception
     * stops the loop, the entries gathered so far are still sent, with code fail.
     */
    @UniJSMethod
    public void getAppList(UniJSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        List<JSONObject> appList = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    continue;
                }
                String name = packageInfo.loadLabel(packageManager).toString();
                String packageName = packageInfo.packageName;
                JSONObject app = new JSONObject();
                app.put("name", name);
                app.put("package", packageName);
                appList.add(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            result.put("code", "fail");
            result.put("data", appList);
            callback.invoke(result);
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", "success");
        result.put("data", appList);
        callback.invoke(result);
    }

    /**
     * Code 0 carries the ID in msg; a null from getDeviceID gives code -1.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAndroidId(JSONObject options) {
        JSONObject result = new JSONObject();
        String androidId = getDeviceID(mWXSDKInstance.getContext());
        if (androidId != null) {
            // 获取成功
            result.put("code", 0);
            result.put("msg", androidId);
        } else {
            // 获取失败
            result.put("code", -1);
            result.put("msg", "获取安卓id失败了");
        }
        return result;
    }

    /**
     * Returns the ID stored in the private cache preferences if present; otherwise it reads
     * Settings.Secure.ANDROID_ID and stores it when non-null, so later calls return that first
     * value without reading settings. Any exception yields null.
     */
    public String getDeviceID(Context context) {
        try {
            String prefKey = "KEY_ANDROID_ID";// 存储在通用缓存中的键
            SharedPreferences cache = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
        
            // 1. 检查本地缓存
            String androidId = cache.getString(prefKey, null);
            if (androidId != null) {
                return androidId;
            }
        
            // 2. 缓存中不存在，从系统获取
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
            // 3. 保存到缓存（仅当获取到非空值时保存）
            if (androidId != null) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next call already finds the value.
                cache.edit().putString(prefKey, androidId).apply();
            }
            
            return androidId;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens this app's store page. A market details intent is built, and the lowercased
     * manufacturer and brand strings pick a vendor branch that sets the intent's target package;
     * four branches also set a flag for a dedicated jump. The generic intent is started only when
     * no dedicated jump reported true. Any exception, including no activity for the intent, gives
     * code -1 with its message.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject goToMarket(JSONObject pkg) {
        JSONObject result = new JSONObject();
        Context context = mUniSDKInstance.getContext();
        String packageName = context.getPackageName(); // 获取包名

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String hwAppId = "";

        try {
            // A null pkg throws here and is ignored, leaving hwAppId as the empty string so the
            // app-id jump is skipped.
            hwAppId = pkg.getString("hw_appid"); // 华为应用市场跳转
        } catch (Exception e) {}

        Uri uri = Uri.parse("market://details?id=" + packageName); // 跳转到应用市场
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean bl = false; // 是否已通过专用方式跳转成功
        boolean blHw = false; // 华为应用市场
        boolean blHonor = false; // 荣耀应用市场
        boolean blVIVO = false; // vivo应用市场
        boolean blOPPO = false; // oppo应用市场

        try {
            // The first matching branch wins, so strings that match several vendors use the
            // earliest one.
            if (manufacturer.contains("huawei") || brand.contains("huawei")) {
                intent.setPackage("com.huawei.appmarket");//设置指定包类执行
                blHw = true;
            } else if (manufacturer.contains("honor") || brand.contains("honor")) {
                intent.setPackage("com.hihonor.appmarket");//设置荣耀应用商店执行
                blHonor = true;
            } else if (manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("blackshark")) {
                intent.setPackage("com.xiaomi.market");
            } else if (manufacturer.contains("oppo") || brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
                //打开OPPO应用商店详情
                intent.setPackage("com.heytap.market");
                blOPPO = true;
        
            } else if (manufacturer.contains("vivo") || brand.contains("vivo")) {
                intent.setPackage("com.bbk.appstore");
                blVIVO = true;
            } else if (manufacturer.contains("meizu") || brand.contains("meizu")) {
                intent.setPackage("com.meizu.mstore");
            } else if (manufacturer.contains("samsung") || brand.contains("samsung")) {
                intent.setPackage("com.sec.android.app.samsungapps");
            } else {
                intent.setPackage(null);
            }

            // The app-id link is tried only with blHw and only when hwAppId isn't the empty
            // string. The other three flags call AppStore with the context cast to Activity, so a
            // non-Activity context throws and ends in code -1 without the generic intent.
            if (blHw && !"".equals(hwAppId)) {
                bl = toHWMarketByAppId(context, hwAppId);
            } else if (blVIVO) {
                //跳转vivo应用商店评论
                bl = AppStore.jumpToVIVOComment((Activity) context, packageName);
            } else if (blOPPO) {
                //跳转OPPO应用商店评论
                bl = AppStore.jumpToOPPOComment((Activity) context);
            } else if (blHonor) {
                //跳转荣耀商店评论
                bl = AppStore.jumpToHonorComment((Activity) context, packageName);
            }

            if (!bl) {
                context.startActivity(intent);
            }
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            result.put("code", -1);
            result.put("msg", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true once startActivity did not throw, and false otherwise, which makes goToMarket
     * fall back to the details intent.
     */
    public boolean toHWMarketByAppId(Context context, String hwAppId) {
        try {
            String url = "market://com.huawei.appmarket.applink?appId=" + hwAppId;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If Utils throws, the status reported is none rather than error.
     */
    @UniJSMethod(uiThread = false)
    public String checkPhotoAccessStatus() {
        try{
            return Utils.checkPhotoAccessStatus(mUniSDKInstance.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "none";
    }

    @UniJSMethod(uiThread = false)
    public boolean openRecentPhotos() {
        return GalleryUtils.openSystemGallery(mUniSDKInstance.getContext());
    }

    /**
     * Uses fixed quality 90; both a failed conversion and an exception return null to the page.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject convertWebpToJpg(JSONObject options) {
        try {
            String path = options.getString("path");
            ConvertResult result = ImageConverter.convertWebpToJpg(path, 90);

            if (result.success) {
                JSONObject obj = new JSONObject();
                obj.put("path", result.path);
                obj.put("width", result.width);
                obj.put("height", result.height);
                obj.put("fileSize", result.fileSize);
                return obj;
            } else {
                // 转换失败，记录日志
                Log.e("convertWebpToJpg", "转换失败: " + result.error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads options.url into the app cache dir and replies with maps that always carry
     * success, progress, from and runtime, in milliseconds since this call began. Invalid input is
     * answered at once on the calling thread; otherwise the replies come from a pool thread.
     */
    @UniJSMethod(uiThread = false)
    public void download2Cache(JSONObject options, JSCallback callback) {
        long startTime = System.currentTimeMillis();

        String url;
        try {
            url = options.getString("url");
            // Only http and https pass; a null options or url makes this block throw and lands in
            // the catch below.
            if(!url.startsWith("https://") && !url.startsWith("http://")) {
                long endTime = System.currentTimeMillis();
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("error", "URL格式错误，必须以 http:// 或 https:// 开头");
                result.put("progress", 0);
                result.put("from", "download");
                result.put("runtime", endTime - startTime);

                callback.invoke(result);
                return;
            }
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "url参数错误，url 参数为必传");
            result.put("progress", 0);
            result.put("from", "download");
            result.put("runtime", endTime - startTime);

            callback.invoke(result);
            return;
        }

        boolean progress_enable = false;

        try {
            // Any exception while reading the flag leaves progress reporting off.
            progress_enable = options.getBoolean("progress_enable");
        } catch (Exception e) {}

        boolean finalProgress_enable = progress_enable; // 注意：lambda/内部类中使用的变量必须是 final

        // Built once with 15 threads; further concurrent downloads wait in the pool's queue.
        if(downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(15);
        }

        downloadFileAsync(url, mUniSDKInstance.getContext().getCacheDir(), new DownloadCallback() {
            @Override
            public void onSuccess(String path, String ext, String from) {
                long endTime = System.currentTimeMillis();
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("path", path);
                result.put("ext", ext);
                result.put("from", from);
                result.put("progress", 100);
                result.put("runtime", endTime - startTime);

                callback.invoke(result);
            }

            @Override
            public void onFailure(String error) {
                long endTime = System.currentTimeMillis();
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("error", error);
                result.put("progress", 0);
                result.put("from", "download");
                result.put("runtime", endTime - startTime);

                callback.invoke(result);
            }

            @Override
            public void onProgress(int progress) {
                if (!finalProgress_enable) {
                    return;
                }
                // 100 is dropped because onSuccess sends the final map with progress 100. For
                // example, a 10000-byte file read in full 4096-byte chunks yields 40, 81 and 100,
                // and only 40 and 81 reach the page.
                if (progress >= 100) {
                    return;
                }

                long endTime = System.currentTimeMillis();
                Map<String, Object> result = new HashMap<>();
                result.put("progress", progress);
                result.put("success", true);
                result.put("path", "");
                result.put("ext", "");
                result.put("from", "download");
                result.put("runtime", endTime - startTime);

                // 进度回调需要多次调用，保持回调存活
                callback.invokeAndKeepAlive(result);
            }
        });
    }

    // 定义回调接口
    public interface DownloadCallback {
        /**
         * from is cache when the file already existed and download after a fresh transfer.
         */
        void onSuccess(String filePath, String fileExtension, String from);
        void onFailure(String errorMsg);
        /**
         * A whole-number percent, sent only when the server reports a content length.
         */
        void onProgress(int percentage);
    }

    /**
     * Passing null key and trust managers makes the context use the platform defaults; its factory
     * then becomes the default for every later HttpsURLConnection in the process. Exceptions are
     * discarded.
     */
    public static void trustAllHosts() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {}
    }

    /**
     * Submits one download to downloadExecutor. The cache name is the URL's MD5 plus the extension
     * from its path, so the same URL maps to the same file and a later request is answered from
     * the cache without network access.
     */
    public static void downloadFileAsync(String url, File cacheDir, DownloadCallback callback) {
        downloadExecutor.submit(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            File outputFile = null;
            File tmpFile = null;

            try {
                // 1. 生成MD5文件名（保留原始后缀）
                String extension = Utils.getFileExtensionFromUrl(url);
                if (extension.isEmpty()) {
                    extension = "tmp"; // 默认后缀
                }

                String fileName = Utils.md5(url) + "." + extension;
                outputFile = new File(cacheDir, fileName);

                // 2. 检查缓存文件
                if (outputFile.exists()) {
                    callback.onSuccess(outputFile.getAbsolutePath(), extension, "cache");
                    return;
                }

                // 3. 发起网络请求
                URL fileUrl = new URL(url);
                conn = (HttpURLConnection) fileUrl.openConnection();
                conn.setConnectTimeout(10000); // 连接超时10秒
                conn.setReadTimeout(120000);   // 读取超时120秒
                conn.connect();

                // 4. 检查响应状态
                int responseCode = conn.getResponseCode();
                // Only 200 and 206 count as success; anything else, such as 404, calls onFailure
                // before any file is created.
                if (responseCode != HttpURLConnection.HTTP_OK &&
                        responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    callback.onFailure("下载失败，HTTP状态码: " + responseCode);
                    return;
                }

                // 5. 开始下载
                int contentLength = conn.getContentLength();
                in = conn.getInputStream();
                // 写入临时文件，完成后再改名，缓存文件只会是完整的
                tmpFile = File.createTempFile(fileName, ".tmp", cacheDir);
                out = new FileOutputStream(tmpFile);

                byte[] buffer = new byte[4096];
                int totalRead = 0;
                int bytesRead;
                int lastProgress = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // 更新进度（每1%回调一次）
                    if (contentLength > 0) {
                        // The product is computed in long because 30,000,000 bytes times 100 is
                        // 3,000,000,000, beyond int's 2,147,483,647. A report fires only when the
                        // integer percent changes, so at most about 100 per download.
                        int currentProgress = (int) ((totalRead * 100L) / contentLength);
                        if (currentProgress != lastProgress) {
                            callback.onProgress(currentProgress);
                            lastProgress = currentProgress;
                        }
                    }
                }

                // Closed before renaming so every byte is written; the second close in finally has
                // no further effect.
                out.close();
                // renameTo returns false instead of throwing, so failure is raised as an
                // IOException to reach the cleanup in the catch.
                if (!tmpFile.renameTo(outputFile)) {
                    throw new IOException("无法保存文件: " + outputFile.getName());
                }

                // 6. 下载成功
                callback.onSuccess(outputFile.getAbsolutePath(), extension, "download");

            } catch (Exception e) {
                // 7. 下载失败，删除不完整文件
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
                callback.onFailure("下载异常: " + e.getMessage());

            } finally {
                // 8. 资源清理
                try {
                    if (in != null) in.close();
                } catch (IOException e) {}

                try {
                    if (out != null) out.close();
                } catch (IOException e) {}

                if (conn != null) conn.disconnect();
            }
        });
    }
}
