/*
 * Looks up the running app's installed package file through its ApplicationInfo and passes that
 * file to ExtraInfoReader, which returns either an ExtraInfo object or a key-value map. Each
 * public method returns null when no file path can be found.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.dgame.reader.ExtraInfo;
import com.dgame.reader.ExtraInfoReader;

import java.io.File;
import java.util.Map;

public final class AffcodeReader {

	private AffcodeReader() {
	}

	public static ExtraInfo getExtraInfo(final Context context) {
		String path = getApkPath(context);
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return ExtraInfoReader.get(new File(path));
	}

	/**
	 * Reads the whole map again on every call. Returns null both when the path or the map is
	 * missing and when the key is absent.
	 */
	public static String get(final Context context, final String key) {
		final Map<String, String> channelMap = getExtraInfoMap(context);
		if (channelMap == null) {
			return null;
		}
		return channelMap.get(key);
	}

	public static Map<String, String> getExtraInfoMap(final Context context) {
		String path = getApkPath(context);
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return ExtraInfoReader.getMap(new File(path));
	}

	private static String getApkPath(final Context context) {
		String apkPath = null;
		// Any Throwable from getApplicationInfo leaves apkPath null, so callers get the same null
		// as for a missing path.
		try {
			final ApplicationInfo info = context.getApplicationInfo();
			if (info == null) {
				return null;
			}
			apkPath = info.sourceDir;
		} catch (Throwable e) {

		}
		return apkPath;
	}
}
