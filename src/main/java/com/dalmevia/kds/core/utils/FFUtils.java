/*
 * Static Android helpers: a persistent device ID, Play Store review and listing launches,
 * single-permission requests, image download with downsampling, saving images into an app-private
 * share folder, and package, metadata and signature lookups. The device ID is kept as a
 * SharedPreferences entry and, when legacy external storage and permission allow, also as a file.
 * getDeviceUUID reads through loadDeviceUUIDCompat, which tries the file, then preferences, and
 * writes a found value back. It generates a new hashed random UUID only when both copies are
 * empty. Most helpers print or log failures instead of throwing.
 */
package com.dalmevia.kds.core.utils;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class FFUtils {

    private static final String TAG = "FFUtils";
    /**
     * Serves both as the ID file's name and as the preference key, so both copies are found under
     * one name.
     */
    private static final String CPS_DEVICE_UUID = "cps_device_uuid";
    private static final String CPS_DEVICE_PREFS = "com.dalmevia.kds";

    private static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String generateUniqueId() {
        return Utils.md5(createUuid());
    }

    /**
     * Returns the stored ID if either copy has one; otherwise it creates and persists a new one so
     * later calls return the same string. An empty stored string counts as missing.
     */
    public static String getDeviceUUID(Context context) {
        String uuid = loadDeviceUUIDCompat(context);
        if (TextUtils.isEmpty(uuid)) {
            uuid = Utils.md5(createUuid());
            saveDeviceUUID(context, uuid);
        }
        return uuid;
    }

    public static String getNewDeviceUUID() {
        return Utils.md5(createUuid());
    }

    public static String refreshDeviceUUID(Context context) {
        String uuid = Utils.md5(createUuid());
        saveDeviceUUID(context, uuid);
        return uuid;
    }

    /**
     * Stores the given value without any check; an empty string reads back as missing, so the next
     * getDeviceUUID replaces it.
     */
    public static void setDeviceUuid(Context context, String uuid) {
        saveDeviceUUID(context, uuid);
    }

    /**
     * The file copy is written only before Android 10 or under legacy storage, and only with write
     * permission. The preference copy is written every time, so the ID is kept even when the file
     * step is skipped or fails.
     */
    private static void saveDeviceUUID(Context context, String uuid) {
        if ((SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) &&
                Utils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                File file = new File(getFileDirectory(context), CPS_DEVICE_UUID);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(uuid.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        context.getSharedPreferences(CPS_DEVICE_PREFS, Context.MODE_PRIVATE)
                .edit().putString(CPS_DEVICE_UUID, uuid).apply();
    }

    /**
     * Without read permission only preferences are consulted. With it, an old copy at the external
     * storage root is first moved into getFileDirectory if the new file is absent, and then the
     * file is read.
     */
    private static String loadDeviceUUIDCompat(Context context) {
        String uuid = null;
        if (Utils.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                File file = new File(getFileDirectory(context), CPS_DEVICE_UUID);
                if (!file.exists() && (SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())) {
                    File oldFile = new File(Environment.getExternalStorageDirectory(), CPS_DEVICE_UUID);
                    if (oldFile.exists()) {
                        oldFile.renameTo(file);
                        oldFile.delete();
                    }
                }
                // A missing file throws here; the catch leaves uuid null and the preference
                // fallback below runs.
                RandomAccessFile r = new RandomAccessFile(file, "r");
                byte[] buffer = new byte[(int) r.length()];
                r.readFully(buffer);
                r.close();
                uuid = new String(buffer);
            } catch (Exception e) {
                LogUtil.d(TAG, "FileNotFoundException: /storage/emulated/0/Android/data/" + CPS_DEVICE_UUID + ".");
            }
            LogUtil.d(TAG, "loadDeviceUUIDCompat uuid 01= " + uuid);
            if (TextUtils.isEmpty(uuid)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(CPS_DEVICE_PREFS, Context.MODE_PRIVATE);
                uuid = sharedPreferences.getString(CPS_DEVICE_UUID, null);
                // Writing the preference value back recreates the file copy wherever
                // saveDeviceUUID allows it.
                if (!TextUtils.isEmpty(uuid)) saveDeviceUUID(context, uuid);
                LogUtil.d(TAG, "loadDeviceUUIDCompat uuid  02= " + uuid);
            }
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(CPS_DEVICE_PREFS, Context.MODE_PRIVATE);
            uuid = sharedPreferences.getString(CPS_DEVICE_UUID, null);
            LogUtil.d(TAG, "loadDeviceUUIDCompat uuid  03= " + uuid);
        }
        return uuid;
    }

    /**
     * On Android 10 and later without legacy storage this is inside the app's private files dir;
     * otherwise it is under the shared external storage root. The folder is created if missing.
     */
    private static String getFileDirectory(Context context) {
        String directory;
        if (SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            directory = context.getFilesDir().getAbsolutePath() + "/Android/data/";
        } else {
            directory = Environment.getExternalStorageDirectory() + "/Android/data/";
        }

        File file = new File(directory);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return directory;
    }

    /**
     * requestReviewFlow runs asynchronously, and launchReviewFlow starts only after it succeeds,
     * using the returned ReviewInfo; a failed request is only logged. Below Lollipop the store
     * listing is opened instead.
     */
    public static void storeReview(Activity activity) {
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    LogUtil.d(TAG, "request review flow result=" + task.getResult());
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        LogUtil.d(TAG, "launch review flow complete ! result=" + task.getResult());
                    });
                } else {
                    // There was some problem, log or handle the error code.
                    LogUtil.w(TAG, "Obtain Review Info failed ! " + task.getException());
                }
            });

        } else {
            storeDetails(activity);
        }
    }

    /**
     * Tries a market: link pinned to the Play Store app when that app is installed. If nothing
     * resolves it, it retries the https listing with the package pin cleared so a browser may take
     * it, and does nothing if that also fails to resolve.
     */
    public static void storeDetails(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        if (Utils.isPackageInstalled(activity, "com.android.vending")) {
            intent.setPackage("com.android.vending");
        }
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            intent.setPackage(null);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with request code 10000; a
     * null permission is ignored.
     */
    public static void requestPermissions(Activity activity, String permission) {
        if (permission != null)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 10000);
    }

    //return uri for sharing images
    public static Uri getImageContentUri(Context context, File imageFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(imageFile);
        } else
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", imageFile);
    }

    public static Uri getImageUri(Context context, String url) {
        return null;
    }

    /**
     * Returns null when the response is not 200 or any step throws, and the connection is
     * disconnected in finally either way. dstResize is the target decoded size in megabytes, with
     * 0 meaning no downsampling.
     */
    public static Bitmap returnBitMap(String url, int dstResize) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(url);
            conn.connect();
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                //在流中标记一个点，如果后面需要，可以通过调用reset（）返回这个位置。
                //这个参数限制了多少字节可以读之前的标记不会失效。
                //readlimit - 在标记点丢失的之前可以读的最大字节数
                bis.mark(Integer.MAX_VALUE);
                // This bounds-only pass fills outWidth and outHeight but consumes the stream,
                // which is why the mark above and the reset below are needed before decoding the
                // same bytes again.
                BitmapFactory.decodeStream(bis, null, options);
                //reset（）重新定位当前点到上一次调用mark()后的位置
                bis.reset();
                options.inSampleSize = getBitmapSampleSize(options, dstResize);
                // Must be cleared, otherwise the second decode also returns only bounds and a null
                // bitmap.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(bis, null, options);
                bis.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * 获取位图sampleSize
     *
     * @param options 图片信息选项，比如宽高
     * @param dstSize 压缩的目标Size，单位Mb
     * @return 建议缩放系数
     */
    private static int getBitmapSampleSize(BitmapFactory.Options options, int dstSize) {
        // Converts megabytes to bytes: 1 << 20 is 1,048,576, so a dstSize of 2 gives 2,097,152.
        int dst = dstSize << 20;
        if (dst == 0)  // 如果不进行压缩
            return 1;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight; // 纵坐标
        int pixelSize;
        // Options built in returnBitMap keep the default ARGB_8888, so 4 bytes per pixel applies
        // there.
        if (options.inPreferredConfig == Bitmap.Config.ALPHA_8) { // 1,单位像素占用字节数 1~4
            pixelSize = 1;
        } else if (options.inPreferredConfig == Bitmap.Config.ARGB_8888) {
            pixelSize = 4;
        } else {
            pixelSize = 2;
        }
        int outTotal = outWidth * outHeight * pixelSize;
        int sampleSize = 1;
        if (outTotal > dst) {
            // Takes the square root because sampling shrinks both width and height. For example,
            // 4000*3000*4 = 48,000,000 bytes against 1,048,576 gives 45 by integer division, sqrt
            // 6.7, truncated to 6; BitmapFactory then rounds down to a power of two, 4.
            sampleSize = (int) Math.sqrt(outTotal / dst);
        }
        LogUtil.i(TAG, outWidth + "*" + outHeight + "\n单位像素大小：" + pixelSize + "\n实际文件大小(kb):" + outTotal / 1000 + "kb (" + outTotal / (1 << 20) + "MB)" + "\nsampleSize:" + sampleSize);
        return sampleSize;
    }

    /**
     * Returns the connection unopened, and returnBitMap calls connect(). A malformed address makes
     * new URL throw, which ends in a null bitmap.
     */
    private static HttpURLConnection getHttpURLConnection(String address) throws Exception {
        // 初始化URL请求地址接口
        URL url = new URL(address);
        // 打开url获取HttpURLConnection对象
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 设置连接超时时间
        conn.setConnectTimeout(10 * 1000);
        // 设置请求方法
        conn.setRequestMethod("GET");
        // 设置请求头
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        conn.setRequestProperty("Accept", "*/*");
        return conn;
    }

    /**
     * Saves as JPEG at quality 80 into filesDir/share/fileName whatever its extension, replacing
     * any file of the same name. Returns null for a null bitmap or a folder that cannot be
     * created, and throws IOException for stream errors. It locks the class like bytesToImageFile,
     * so the two never write at once.
     */
    public synchronized static File saveFile(Context context, Bitmap bm, String fileName) throws IOException {
        if (bm == null) return null;
        String dirName = context.getFilesDir() + "/share/";
        File dir = new File(dirName);
        if (!dir.exists() && !dir.mkdir()) {
            return null;
        }
        File myCaptureFile = new File(dirName + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
        return myCaptureFile;
    }

    /**
     * Writes the bytes unchanged to filesDir/share/1.png, so each call replaces the previous file.
     * Returns null only when the folder cannot be created; a write error is printed and the
     * already assigned File is still returned.
     */
    @Nullable
    public synchronized static File bytesToImageFile(Context context, byte[] bytes) {
        File file = null;
        try {
            String dirName = context.getFilesDir() + "/share/";
            File dir = new File(dirName);
            if (!dir.exists() && !dir.mkdir()) {
                return null;
            }
            file = new File(dirName + "1.png");
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes, 0, bytes.length);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void sharePhotoByIns(Activity activity, Uri imageUri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        activity.startActivity(Intent.createChooser(share, "Share to"));
    }

    /**
     * The value keeps its manifest type, such as String, Integer or Boolean. An empty string comes
     * back only when the package lookup fails, while a key absent from the bundle gives null.
     */
    public static Object getMateData(Context context, String key) {
        Object value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.d(TAG, String.format(Locale.ENGLISH, "Not find %s key !", key));
        }
        return value;
    }

    /**
     * True for any package the manager knows, including uninstalled ones whose data was kept; null
     * or any lookup error gives false.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null) return false;
        try {
            // 8192 (0x00002000) is the value of GET_UNINSTALLED_PACKAGES
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns nothing: for each signing certificate it logs the Base64 SHA-1 digest ("SHA" is the
     * Java alias) through android.util.Log directly, so the output is not gated by LogUtil's debug
     * check.
     */
    public static void getSHA1(Context context) {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.d(TAG, "FacebookKeyHash:===" + Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
