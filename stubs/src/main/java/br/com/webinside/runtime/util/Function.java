// Stand-in for the host runtime (br.com.webinside.runtime): general helpers.
package br.com.webinside.runtime.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers for numbers and files.
 */
public final class Function {

	private Function() {
	}

	/** @return the integer (a decimal is truncated), 0 for "", null or non-numeric */
	public static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** @return the number, 0 for "", null or non-numeric */
	public static float parseFloat(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** @return the temporary folder, with a trailing separator */
	public static String tmpDir() {
		String dir = System.getProperty("java.io.tmpdir");
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		return dir;
	}

	/**
	 * Names of the files in dir matching pattern ('*' = any characters),
	 * sorted ascending; an empty array for a missing folder.
	 */
	public static String[] listDir(String dir, String pattern, boolean flag) {
		return listDir(dir, pattern, flag, false, false);
	}

	/**
	 * Same as listDir(dir, pattern, flag); the flags are kept for the host's
	 * signature.
	 */
	public static String[] listDir(String dir, String pattern, boolean flag1,
			boolean flag2, boolean flag3) {
		File[] files = (dir == null) ? null : new File(dir).listFiles();
		if (files == null) {
			return new String[0];
		}
		StringBuffer regex = new StringBuffer();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		Pattern p = Pattern.compile(regex.toString());
		List names = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && p.matcher(files[i].getName()).matches()) {
				names.add(files[i].getName());
			}
		}
		String[] ret = (String[]) names.toArray(new String[names.size()]);
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * Deletes the folder's content recursively, and the folder itself when
	 * self is true.
	 */
	public static void removeDir(String path, boolean self) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				removeDir(files[i].getPath(), true);
			} else {
				files[i].delete();
			}
		}
		if (self) {
			dir.delete();
		}
	}
}
