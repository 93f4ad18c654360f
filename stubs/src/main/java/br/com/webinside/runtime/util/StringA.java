// Stand-in for the host runtime (br.com.webinside.runtime): string helpers.
package br.com.webinside.runtime.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static string helpers.
 */
public final class StringA {

	private StringA() {
	}

	/**
	 * Literal replace-all (not a regular expression).
	 * @return s itself when s is null or from is empty; a null to counts as ""
	 */
	public static String change(String s, String from, String to) {
		if (s == null || from == null || from.equals("")) {
			return s;
		}
		return s.replace(from, (to == null) ? "" : to);
	}

	/** Replaces each of the characters in chars by repl. */
	public static String changeChars(String s, String chars, String repl) {
		if (s == null || chars == null) {
			return s;
		}
		if (repl == null) {
			repl = "";
		}
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) != -1) {
				ret.append(repl);
			} else {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	/** Turns each line break (CRLF, CR or LF) into a space; null gives "". */
	public static String clearLineBreak(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Characters from start to end, both inclusive; end is clamped to the
	 * last character. "" when the range is empty.
	 */
	public static String mid(String s, int start, int end) {
		if (s == null) {
			return "";
		}
		if (start < 0) {
			start = 0;
		}
		if (end > s.length() - 1) {
			end = s.length() - 1;
		}
		if (start > end) {
			return "";
		}
		return s.substring(start, end + 1);
	}

	/**
	 * The n-th piece (1-based) of s split by delim; the whole string when
	 * delim is absent and n is 1; "" when there is no such piece.
	 */
	public static String piece(String s, String delim, int n) {
		if (s == null || n < 1) {
			return "";
		}
		if (delim == null || delim.equals("")) {
			return (n == 1) ? s : "";
		}
		int from = 0;
		for (int i = 1; i < n; i++) {
			int pos = s.indexOf(delim, from);
			if (pos == -1) {
				return "";
			}
			from = pos + delim.length();
		}
		int end = s.indexOf(delim, from);
		return (end == -1) ? s.substring(from) : s.substring(from, end);
	}

	/**
	 * A mutable list of the pieces of s split by delim. Empty pieces are
	 * left out, so "" gives an empty list. The other arguments are kept for
	 * the host's signature (callers pass 0, 0, false).
	 */
	public static List pieceAsList(String s, String delim, int start, int end,
			boolean flag) {
		List ret = new ArrayList();
		if (s == null || s.equals("")) {
			return ret;
		}
		if (delim == null || delim.equals("")) {
			ret.add(s);
			return ret;
		}
		int from = 0;
		while (true) {
			int pos = s.indexOf(delim, from);
			String p = (pos == -1) ? s.substring(from) : s.substring(from, pos);
			if (!p.equals("")) {
				ret.add(p);
			}
			if (pos == -1) {
				break;
			}
			from = pos + delim.length();
		}
		return ret;
	}
}
