/*
 * Static getters that gather device, system, network, telephony and installed-app attributes, each
 * read on demand with no caching or shared state. Values come from Build constants, system
 * properties, system services, Settings and a few files under /sys and /proc. The telephony and
 * Wi-Fi getters that need permissions catch exceptions and return null. telephony fetches the
 * TelephonyManager for the others, and readLine returns one matching line of a text file or null.
 */
package com.valmeza.esdevicefpsdk.util.device.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valmeza.core.crypto.AppSignUtil;
import com.valmeza.esdevicefpsdk.model.json.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备指纹各项信息。取不到（无权限、无硬件）的项返回null或0；各项在两次调用之间保持不变。
 */
public class DeviceInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getPhoneName() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** 内核版本 */
    public static String getOsCoreVer() {
        return System.getProperty("os.version");
    }

    public static String getHardwareInfo() {
        return Build.HARDWARE;
    }

    /** 系统版本标识 */
    public static String getSystemId() {
        return Build.FINGERPRINT;
    }

    /** 第一个非回环IPv4地址 */
    public static String getIp() {
        // Interfaces and addresses are walked in enumeration order, so with Wi-Fi and mobile both
        // up the result comes from whichever interface is listed first; IPv6 and loopback
        // addresses are skipped.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when no interface has a non-loopback IPv4 address, e.g. with every network
        // off.
        return null;
    }

    /** 应用签名证书的MD5 */
    public static String getAppId(Context context) {
        return AppSignUtil.getMd5Str(context, context.getPackageName());
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // DisplayMetrics follow the current orientation, so rotating the device swaps the numbers,
        // e.g. "1080*2340" becomes "2340*1080".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getDefaultBrowser(Context context) {
        // Resolving an http VIEW intent with MATCH_DEFAULT_ONLY yields the default browser's
        // package; when no default is set, the system's chooser activity may be returned instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    public static String getPhoneNum(Context context) {
        try {
            // Without the phone permission getLine1Number throws SecurityException, and without
            // telephony the manager is null; both cases end as null here.
            return telephony(context).getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWifiName(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getSSID wraps a UTF-8 name in double quotes and gives a placeholder such as
            // "<unknown ssid>" when location access is lacking; that text is returned as is.
            return wifiManager.getConnectionInfo().getSSID();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCarrier(Context context) {
        // Only a missing manager is guarded here, because reading the operator name and country
        // needs no permission.
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static String getCarrierCountry(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getNetworkCountryIso();
    }

    /** 系统镜像版本号 */
    public static String getImgId(Context context) {
        return Build.DISPLAY;
    }

    public static String getImei(Context context) {
        // On recent Android versions the IMEI, the MEID and the device id are limited to
        // privileged apps, so for an ordinary app the SecurityException is caught and null is
        // returned.
        try {
            return telephony(context).getImei();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMeid(Context context) {
        try {
            return telephony(context).getMeid();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPhoneId(Context context) {
        try {
            // getDeviceId is the older single call that gives the IMEI or the MEID depending on
            // the phone type.
            return telephony(context).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** 系统设置中的ANDROID_ID */
    public static String getFpId(Context context) {
        // ANDROID_ID is a hex string; since Android 8 it differs per app signing key and user, so
        // two apps on one device see different values.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getNetworkType(Context context) {
        try {
            // getActiveNetworkInfo needs ACCESS_NETWORK_STATE, and its type name is a string such
            // as "WIFI" or "MOBILE".
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info == null ? null : info.getTypeName();
        } catch (Exception e) {
            return null;
        }
    }

    /** SD卡的CID */
    public static String getSdCardId(Context context) {
        // Only the first line of the file is read; a null from readLine passes through, and
        // otherwise surrounding whitespace is trimmed.
        String cid = readLine(new File("/sys/block/mmcblk0/device/cid"), null);
        return cid == null ? null : cid.trim();
    }

    /** 系统HTTP的User-Agent */
    public static String getUabId(Context context) {
        return System.getProperty("http.agent");
    }

    /** 1：设备已root */
    public static int getBreakFlag() {
        // Looks for an su binary in each listed directory and returns 1 at the first hit; it
        // checks only that the file exists, not that it runs.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) {
                return 1;
            }
        }
        return 0;
    }

    /** 开机时间（毫秒，精确到秒） */
    public static long getLastRestartDate() {
        // /proc/stat holds a line "btime <seconds since the epoch>", and the prefix includes the
        // space so that only that line matches.
        String btime = readLine(new File("/proc/stat"), "btime ");
        if (btime != null) {
            // substring(6) drops the six characters of "btime ", e.g. "btime 12345" gives 12345
            // seconds, which times 1000 is 12,345,000 ms.
            return Long.parseLong(btime.substring(6).trim()) * 1000;
        }
        // Fallback when /proc/stat is unreadable: now minus uptime, with integer division and
        // multiplication by 1000 dropping the milliseconds, e.g. 5,432,987 becomes 5,432,000,
        // matching btime's whole-second precision.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000 * 1000;
    }

    /** 系统语言是否为本地化（非英语）语言 */
    public static boolean isLocalizedModel(Context context) {
        // Only the first entry of the configuration's locale list is checked; any language other
        // than "en" gives true, e.g. "zh" or "fr", while en-GB and en-US both give false.
        return !"en".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static long getTotalDiskSpace() {
        // Total bytes of the filesystem that holds the data directory; removable storage is not
        // counted.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static List<AppInfo> getSimpleAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> list = new ArrayList<>();
        // Flag 0 asks for no extra package detail; on Android 11 and later the list holds only the
        // packages visible to this app under the package-visibility rules.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // loadLabel falls back to the package name when the app sets no label, so a null label
            // arises only when ApplicationInfo itself is missing.
            String label = info.applicationInfo == null ? null : String.valueOf(info.applicationInfo.loadLabel(pm));
            list.add(new AppInfo(info.packageName, label, info.versionName));
        }
        return list;
    }

    private static TelephonyManager telephony(Context context) {
        // Can be null where no telephony service exists; the callers either check for null or let
        // the resulting exception fall into their catch.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 文件的第一行（prefix为null时）或以prefix开头的行 */
    private static String readLine(File file, String prefix) {
        // try-with-resources closes the reader on every path, including the early return from
        // inside the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // With a null prefix the very first line matches at once.
                if (prefix == null || line.startsWith(prefix)) {
                    return line;
                }
            }
        } catch (Exception e) {
            // 文件不存在或不可读
        }
        return null;
    }
}
