/*
 * Resolves paths relative to the external storage root: getSDPath joins the root and relPath with
 * one slash and returns an empty string when storage is not mounted or on any exception, and
 * isSDFileExists checks whether such a path exists.
 */
package mdd.irbis.libs.droid.utils;

import android.os.Environment;

import java.io.File;

public class ExtStorageUtils {

	public static String getSDPath(String relPath) {
		String result = "";
		try {
			String state = Environment.getExternalStorageState();
			if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				return result;
			}
			File rootPath = Environment.getExternalStorageDirectory();
			String resultTmp = rootPath.getPath();
			// The separator is added only when the root lacks a trailing slash.
			if (resultTmp.charAt(resultTmp.length() - 1) != '/')
				resultTmp += "/";
			resultTmp += relPath;
			result = resultTmp;
		} catch (Exception e) {
			LogUtils.LogException(e);
			result = "";
		}
		return result;
	}
	
	public static boolean isSDFileExists(String relPath) {
		boolean result = false;
		try {
			String fileFullName = getSDPath(relPath);
			if (fileFullName.length() > 0) {
				File file = new File(fileFullName);
				result = file.exists();
			}
		} catch (Exception e) {
		}
		return result;
	}

}
