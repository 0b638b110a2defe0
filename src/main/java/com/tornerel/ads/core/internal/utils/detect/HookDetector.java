package com.tornerel.ads.core.internal.utils.detect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tornerel.ads.StringDecoder;
import com.tornerel.ads.core.api.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HookDetector {
    private static String TAG = HookDetector.class.getName();
    private static Boolean cachedResult = null;
    
    public static synchronized boolean isHooked(Context context) {
        if (cachedResult != null) {
            return cachedResult;
        }
        
        cachedResult = checkInstalledPackages(context)
                || checkStackTrace(context)
                || checkProcessFile();
        
        return cachedResult;
    }
    
    private static boolean checkInstalledPackages(Context context) {
        boolean isDeviceHooked = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            if (packages == null) {
                return false;
            }
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(StringDecoder.decode(""))) {
                    isDeviceHooked = true;
                    LogUtil.d(TAG, StringDecoder.decode(""));
                }
                if (packageInfo.packageName.equals(StringDecoder.decode(""))) {
                    isDeviceHooked = true;
                    LogUtil.d(TAG, StringDecoder.decode(""));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
        }
        return isDeviceHooked;
    }

    private static boolean checkStackTrace(Context context) {
        boolean isDeviceHooked = false;
        try {
            throw new Exception(StringDecoder.decode(""));
        } catch (Exception e) {
            int matchCount = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                if (stackTraceElement.getClassName().equals(StringDecoder.decode(""))) {
                    matchCount++;
                    if (matchCount == 2) {
                        LogUtil.d(TAG, StringDecoder.decode(""));
                        isDeviceHooked = true;
                    }
                }

                if (stackTraceElement.getClassName().equals(StringDecoder.decode("")) &&
                        stackTraceElement.getMethodName().equals(StringDecoder.decode(""))) {
                    LogUtil.d(TAG, StringDecoder.decode(""));
                    isDeviceHooked = true;
                }

                if (stackTraceElement.getClassName().equals(StringDecoder.decode(""))
                        && stackTraceElement.getMethodName().equals(StringDecoder.decode(""))) {
                    LogUtil.d(TAG, StringDecoder.decode(""));
                    isDeviceHooked = true;
                }

                if (stackTraceElement.getClassName().equals(StringDecoder.decode(""))
                        && stackTraceElement.getMethodName().equals(StringDecoder.decode(""))) {
                    LogUtil.d(TAG, StringDecoder.decode(""));
                    isDeviceHooked = true;
                }
            }
        }
        return isDeviceHooked;
    }
    
    private static boolean checkProcessFile() {
        boolean isDeviceHooked = false;
        try {
            Set<String> entries = new HashSet<>();
            String filePath = StringDecoder.decode("") + android.os.Process.myPid()
                    + StringDecoder.decode("");
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(StringDecoder.decode("")) || line.endsWith(StringDecoder.decode(""))) {
                    int n = line.lastIndexOf(" ") + 1;
                    entries.add(line.substring(n));
                }
            }

            for (String entry : entries) {
                if (entry.contains(StringDecoder.decode(""))) {
                    LogUtil.d(TAG, StringDecoder.decode("") + entry);
                    isDeviceHooked = true;
                }
                if (entry.contains(StringDecoder.decode(""))) {
                    LogUtil.d(TAG, StringDecoder.decode("") + entry);
                    isDeviceHooked = true;
                }
            }
            reader.close();
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
        }
        return isDeviceHooked;
    }
}
