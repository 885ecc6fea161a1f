/*
 * Overwrites the code and native-library paths in a given ApplicationInfo with those the
 * PackageManager reports for the same package name. The update looks that package up, copies its
 * source, public source and split APK paths and nativeLibraryDir, then sets the hidden
 * nativeLibraryRootDir field by reflection, deriving the value from nativeLibraryDir when the
 * field cannot be read. If the package is not found, info is left untouched.
 */
package com.zentevia.server.pm.parser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;

public class ApplicationPathFix {
    private static ApplicationInfo getHostApplicationInfo(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        // Android 13 adds the ApplicationInfoFlags overload and deprecates the int form; flags of
        // 0 request no extra data in either case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
        }
        @SuppressWarnings("deprecation")
        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
        return ai;
    }

    /**
     * Returns the hidden field's value when reflection succeeds and it holds a String; otherwise
     * it derives the root from nativeLibraryDir.
     */
    private static String getNativeLibraryRootDirBestEffort(ApplicationInfo info) {
        try {
            Field f = ApplicationInfo.class.getDeclaredField("nativeLibraryRootDir");
            f.setAccessible(true);
            Object v = f.get(info);
            // A null field value fails the instanceof check and falls through to the derived
            // value.
            if (v instanceof String) return (String) v;
        } catch (Throwable ignored) {
            // Fall through to derive a best-effort value
        }

        String nativeLibDir = info.nativeLibraryDir;
        if (nativeLibDir == null) return null;

        // nativeLibraryDir usually looks like:
        //   /data/app/~~abc/pkg-.../lib/arm64
        // nativeLibraryRootDir is the parent '.../lib' directory.
        int idx = nativeLibDir.lastIndexOf("/lib/");
        if (idx >= 0) {
            return nativeLibDir.substring(0, idx + "/lib".length());
        }
        // With no "/lib/" segment, the whole nativeLibraryDir is used as the root.
        return nativeLibDir;
    }

    private static void setNativeLibraryRootDirBestEffort(ApplicationInfo target, String nativeLibraryRootDir) {
        // A null root leaves the target's existing field value as it was.
        if (nativeLibraryRootDir == null) return;
        try {
            Field f = ApplicationInfo.class.getDeclaredField("nativeLibraryRootDir");
            f.setAccessible(true);
            f.set(target, nativeLibraryRootDir);
        } catch (Throwable ignored) {
            // Field may be missing or inaccessible; ignore.
        }
    }

    /**
     * info is modified in place; the split path arrays are assigned by reference, so info and
     * hostInfo end up sharing the same array objects.
     */
    public static void updateApplicationInfoToExternalInstallApkPath(ApplicationInfo info, final Context hostContext) {
        PackageManager pm = hostContext.getPackageManager();
        final ApplicationInfo hostInfo;
        try {
            hostInfo = getHostApplicationInfo(pm, info.packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Package not known to the host: leave info unchanged.
            return;
        }

        String publicSourceDir = hostInfo.publicSourceDir;
        String sourceDir = hostInfo.sourceDir;
        String[] splitSourceDirs = hostInfo.splitSourceDirs;
        String[] splitPublicSourceDirs = hostInfo.splitPublicSourceDirs;

        String nativeLibraryDir = hostInfo.nativeLibraryDir;
        String nativeLibraryRootDir = getNativeLibraryRootDirBestEffort(hostInfo);

        // Fields are assigned even when the looked-up value is null, so a null on the looked-up
        // side clears the matching field in info.
        info.sourceDir = sourceDir;
        info.publicSourceDir = publicSourceDir;
        info.splitSourceDirs = splitSourceDirs;
        info.splitPublicSourceDirs = splitPublicSourceDirs;

        info.nativeLibraryDir = nativeLibraryDir;
        // Failures here are silently ignored, so the path fields set above stay updated even if
        // the hidden field cannot be written.
        setNativeLibraryRootDirBestEffort(info, nativeLibraryRootDir);
    }
}
