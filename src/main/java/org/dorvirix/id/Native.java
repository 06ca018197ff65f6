/*
 * Static helpers for loading native libraries and querying the process. listLoadedLibraries reads
 * the process memory maps to see whether Qt libraries are already mapped. loadQtLibs picks an ABI
 * through getCpuAbi, then loads Qt core and the app library, trying ABI-suffixed names before
 * plain ones. findQtCoreLibrary, which reads the qt_libs resource array, is the last resort for Qt
 * core. Each helper swallows failures and returns null, false or an empty list instead of
 * throwing.
 */
package org.dorvirix.id;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import ble.QtLibFilter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Native {
    private static final String LOG_TAG = "Native";

    /**
     * Entries of the qt_libs array have the form "abi;name". For arm64-v8a, the entry
     * "arm64-v8a;Qt6Core_arm64-v8a" yields "Qt6Core_arm64-v8a". The first entry for the ABI whose
     * name contains Core_ or ends in Core wins, and a missing array or any error gives null.
     */
    public static String findQtCoreLibrary(Context context, String cpuAbi) {
        try {
            int resId = context.getResources().getIdentifier("qt_libs", "array", context.getPackageName());
            if (resId == 0) return null;
            String prefix = cpuAbi + ";";
            String[] qtLibs = context.getResources().getStringArray(resId);
            for (String qtLib : qtLibs) {
                if (qtLib.startsWith(prefix)) {
                    String libName = qtLib.substring(prefix.length());
                    if (libName.contains("Core_") || libName.endsWith("Core")) {
                        return libName;
                    }
                }
            }
        } catch (Throwable t) {}
        return null;
    }

    /**
     * Every maps line ending in .so is cut after its last slash, so a path ending
     * /lib/arm64/libQt6Core.so gives libQt6Core.so. The set drops duplicates from the several
     * mappings of one library. Unreadable maps give an empty list, which BleService's static block
     * reads as nothing loaded.
     */
    public static List<String> listLoadedLibraries() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/maps"))) {
            Set<String> libs = new HashSet<>();

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so")) {
                    line = line.substring(line.lastIndexOf("/") + 1);
                    libs.add(line);
                }
            }

            return libs.stream().filter(new QtLibFilter()).collect(Collectors.toList());
        } catch (Throwable ignored) {}

        return Collections.emptyList();
    }

    /**
     * Checks three sources in order: the hidden primaryCpuAbi field read through reflection, the
     * suffix of nativeLibraryDir (a path ending in arm64 gives arm64-v8a), and the first supported
     * ABI matching this process's bitness. The first of all supported ABIs is the final fallback.
     */
    public static String getCpuAbi(Context context) {
        try {
            Field primaryCpuAbi = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
            primaryCpuAbi.setAccessible(true);
            String abi = (String) primaryCpuAbi.get(context.getApplicationInfo());
            if (abi != null && !abi.isEmpty()) return abi;
        } catch (Throwable ignored) {}

        try {
            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            if (nativeLibraryDir != null) {
                if (nativeLibraryDir.endsWith("arm64")) return "arm64-v8a";
                if (nativeLibraryDir.endsWith("arm")) return "armeabi-v7a";
                if (nativeLibraryDir.endsWith("x86_64")) return "x86_64";
                if (nativeLibraryDir.endsWith("x86")) return "x86";
            }
        } catch (Throwable ignored) {}

        if (android.os.Process.is64Bit()) {
            if (Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                return Build.SUPPORTED_64_BIT_ABIS[0];
            }
        } else {
            if (Build.SUPPORTED_32_BIT_ABIS != null && Build.SUPPORTED_32_BIT_ABIS.length > 0) {
                return Build.SUPPORTED_32_BIT_ABIS[0];
            }
        }

        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Called from BleService's static block, which has no context to pass, so the application
     * comes from the hidden ActivityThread.currentApplication call. Without it nothing loads. Qt
     * core loads before the app library, trying for example Qt6Core_arm64-v8a, then Qt6Core, then
     * the qt_libs lookup.
     */
    public static void loadQtLibs() {
        try {
            Context context = null;

            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
                context = (Context) currentApplicationMethod.invoke(null);
            } catch (Throwable ignored) {}

            if (context == null) {
                Log.e(LOG_TAG, "Cannot load libraries: Context is null");
                return;
            }


            String cpuAbi = getCpuAbi(context);
            Log.d(LOG_TAG, "Process ABI: " + cpuAbi);

            if (!loadLibrary("Qt6Core_" + cpuAbi)) {
                if (!loadLibrary("Qt6Core")) {
                    String foundQtCore = findQtCoreLibrary(context, cpuAbi);
                    if (foundQtCore != null) {
                        loadLibrary(foundQtCore);
                    } else {
                        Log.e(LOG_TAG, "Could not find any Qt Core library");
                    }
                }
            }

            if (!loadLibrary("DorviRixId_" + cpuAbi)) {
                if (!loadLibrary("DorviRixId")) {
                    Log.e(LOG_TAG, "Failed to load DorviRixId library");
                }
            }

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error in loadQtLibs", t);
        }
    }

    /**
     * System.loadLibrary adds the lib prefix and .so suffix, so base "Qt6Core" loads
     * libQt6Core.so. Any error, including UnsatisfiedLinkError, returns false.
     */
    public static boolean loadLibrary(String base) {
        try {
            System.loadLibrary(base);

            Log.d(LOG_TAG, "Loaded: " + base);

            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Implemented in native code and callable only after its library is loaded; otherwise the call
     * throws UnsatisfiedLinkError. BleService reads entries 0 and 1 as hex strings.
     */
    public static native String[] getCardData();

    /**
     * Returns the manifest versionName, or "0.0.0" when the package lookup fails.
     */
    public static String getVersion(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager pckManager = appContext.getPackageManager();
        PackageInfo pckInfo = null;

        try {
            pckInfo = pckManager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.0";
        }

        return pckInfo.versionName;
    }

    /**
     * From Android 8 getRunningServices lists only the caller's own services, which is enough for
     * checking this app's service. The name must be fully qualified.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
